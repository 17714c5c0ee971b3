/*
 * Icing report that reuses the turbulence altitude range and intensity fields unchanged.
 */
package com.vellafen.model;

public class IcingCondition extends TurbulenceCondition {
}
