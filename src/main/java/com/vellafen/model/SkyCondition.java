/*
 * Plain holder for one forecast cloud layer: cover, base and type.
 */
package com.vellafen.model;

public class SkyCondition {
	public String skyCover;
	public int cloudBase;
	public String cloudType;
}
