/*
 * A custom view that plays a decoded animated image in a loop, timed by system uptime. The image
 * is centred in the clip bounds using the size given to the constructor. It redraws continuously
 * by invalidating itself on every frame. iluminar switches a rounded background on or off.
 */
package com.vallaro.sismologiapro;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.graphics.Rect;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.io.InputStream;

public class GifMovieView extends View{
    
    private Movie mMovie;
    private long mMoviestart;
    private Rect rect;
    private int scale;
    public boolean iluminar;
    
    public GifMovieView(Context context) {
        super(context);
    }
	
    public GifMovieView(Context context, AttributeSet attributs) {
        super(context, attributs);
    }
    
    /**
     * Decodes the stream, and uses size as the drawn width and height when centring.
     */
    public GifMovieView(Context context, InputStream stream, int size) {
        super(context);
	try{
        mMovie=Movie.decodeStream(stream);
        rect=new Rect();
        scale=size;
        iluminar=false;
	}
	catch(Exception e){}
        
    }
    @Override
    protected void onDraw(Canvas canvas) {
        try
        {
            // The background is reapplied on every frame so changes to iluminar show on the next
            // draw.
            if(iluminar) setBackgroundResource(R.layout.rounded);
            else setBackgroundResource(0);

            super.onDraw(canvas);

            long now=SystemClock.uptimeMillis();
        
            // The first drawn frame sets the start time that playback is measured from.
            if(mMoviestart==0)
            {
                mMoviestart=now;
            }
            // Loops playback by taking elapsed time modulo duration; a zero duration (a single
            // frame) always shows time 0.
            int relTime=mMovie.duration()==0 ? 0 : (int)((now-mMoviestart)%mMovie.duration());
        
            mMovie.setTime(relTime);
            canvas.getClipBounds(rect);
            // Centring offset: a clip 400 wide with size 100 gives x = (400 - 100) / 2 = 150.
            mMovie.draw(canvas, (rect.right-scale)/2, (rect.bottom-scale)/2);
            // Schedules the next draw, which keeps the animation running.
            this.invalidate();
	 }
	catch(Exception e){}
        
    }
  
}
