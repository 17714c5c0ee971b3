/*
 * Describes one weather chart with its type, region, timing and image. The nested type enum maps
 * stored numeric ids back to chart types. imageRotatedByDegrees() produces a rotated copy of a
 * bitmap.
 */
package com.vellafen.model;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;

import java.util.Date;

public class WXChart{
	public static enum WXChartType{
		WX_CHART_TYPE_WINDTEMP(0,"Wind/Temperature"),
		WX_CHART_TYPE_SIGWX(1,"SIGWX"),
		WX_CHART_TYPE_SYNOPTIC(2,"Synoptic");
		
		public int id;
		public String name;
		WXChartType(int id, String name){
			this.id = id;
			this.name = name;
		}
		public static WXChartType chartTypeWithID(int id){
			// Linear search over the values; an unknown id returns null.
			for (WXChartType type: WXChartType.values()){
				if (type.id == id) return type;
			}
			return null;
		}
	};

	public int ident;
	public String region;
	public String altitude;
	public String name;
	public int chartTime;
	public WXChartType chartType;
	public int displayRotation;
	public boolean rotateImage;

	public String file;
	public Bitmap chartImage;
	public Date lastFetch;
	
	/**
	 * Returns a new bitmap rotated with an Android Matrix and bilinear filtering, leaving the
	 * input unchanged; a null input gives null.
	 */
	public Bitmap imageRotatedByDegrees(Bitmap oldImage, float rotateDegrees) {
        if (oldImage == null) return null; //safecheck
        
        //Create a new image transformer
        Matrix matrix = new Matrix();
        matrix.postRotate(rotateDegrees);
        
        //Apply the rotation to the image
        Bitmap resultImage = Bitmap.createBitmap(oldImage, 0, 0, oldImage.getWidth(), oldImage.getHeight(), matrix, true);

        //Return the completed image
        return resultImage;
	}
	
	public Drawable negativeImage(){
		return null;
	}
	public void setChartImage(Bitmap chartImage, boolean rotate){
		
		this.chartImage = chartImage;
	}
}
