/*
 * Draws a filled triangle pointing down: its apex is at the bottom centre and its base lies along
 * the top edge. The Path and Paint are created once and reused on every draw. The fill colour
 * comes from a theme colour resource chosen at construction, and setColor can replace it.
 * getScreenSize reports the device's screen-size bucket as a string.
 */
package com.garrotor.amreader.view;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.garrotor.amreader.ReaderApplication;
import com.garrotor.amreader.AppConfig;

public class IndicatorView extends View {
	/**
	 * Reused across draws so onDraw allocates nothing, and reset before each triangle is traced.
	 */
	Path path;
    Paint paint;
    
    /**
     * ARGB colour used by the next onDraw.
     */
    int color;
    
	public IndicatorView(Context context) {
		super(context);
		initialize(context);
	}

	public IndicatorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context);
	}

	public IndicatorView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize(context);
	}

	/**
	 * Initialize
	 * @param context
	 */
	private void initialize(Context context) {
		//Create path for the triangle
	    path = new Path();
	    //Create paint for the fill style of the triangle
	    paint = new Paint();
	    
	    Resources resources = context.getResources();
	    String packageName = context.getPackageName();
	    
	    // AppConfig.currentTheme is read only here, so a theme change after construction needs
	    // setColor to recolour the indicator.
	    color = resources.getColor(resources.getIdentifier(AppConfig.currentTheme == AppConfig.THEME_WHITE ? "newui_background_color_white_light" : "newui_background_color_black_light", "color", packageName));
	}
	
    /**
     * Get current color for this view;
     * @return
     */
	public int getColor(){
		return color;
	}
	
	/**
	 * Masks screenLayout with SCREENLAYOUT_SIZE_MASK and compares the result to the xlarge, large
	 * and normal buckets in that order. Any other value, including an undefined size, is reported
	 * as "small".
	 */
	public String getScreenSize() {

	       Configuration config = getResources().getConfiguration();
	       String size = "";
	       if ((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
	           == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
	           Log.d("IndicatorView","Screen size xlarge");
	           size = "xlarge";
	       }
	       else if ((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
	           == Configuration.SCREENLAYOUT_SIZE_LARGE) {
	           Log.d("IndicatorView","Screen size large");
	           size = "large";
	       }
	       else if ((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
	           == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
	           Log.d("IndicatorView","Screen size normal");
	           size = "normal";
	       }
	       else {Log.d("IndicatorView","Screen size small");
	       size = "small";
	       }

	       return size;
	   }
	
	@Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        //Find the size of the View
        float width;
        float height;
        // ReaderApplication.screenSize must be non-null here because equals is called on it. Width
        // and height are the view's own laid-out size.
        if(ReaderApplication.screenSize.equals("normal")){
        	width = getWidth();
    	    height = this.getHeight();    	    
        }
        else{
        	width = this.getWidth();
    	    height = this.getHeight();    	    
        }
        
        //Style the paint
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setColor(this.color);
        path.reset();
        //Start at the bottom center
        path.moveTo((width/2f), height);
        //The line to the top right point
        path.lineTo(width/2f+(height-0),0);
        //The line to the top left point
        path.lineTo(width/2f-(height-0),0);
        //The line that finishes the triangle
        path.close();
        //Draw the triangle
        canvas.drawPath(path, paint);
    }

	/**
	 * Only stores the colour; the view is not redrawn by this call, and the new colour appears on
	 * the next draw.
	 */
	public void setColor(int color) {
		this.color = color;
	}
	
	
	
}
