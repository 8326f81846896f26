package com.obtebex.naviginesdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Picture;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PictureDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.obtebex.naviginesdk.svg.SVG;
import com.obtebex.naviginesdk.svg.SVGParseException;

import java.util.Locale;

/**
 * Location view to show Location context.
 * <p>
 * LocationView is the single view to draw Location components: SubLocation map image,
 * POI icons/names, Markers and Watchers.
 */
public class LocationView extends FrameLayout
{
    // Constants
    static final public String TAG = "OBTEBEX_SDK.LocationView";
    /**
     * The zoom factor is measured in screen pixels per map meter, as computed in zoomBy;
     * setZoomFactor and setZoomRange clamp to the same 1 to 1000 range using literal values.
     */
    static public final float  ZOOM_FACTOR_MIN = 1.0f;
    static public final float  ZOOM_FACTOR_MAX = 1000.0f;
    /**
     * Byte bounds: SubLocationLoaderTask clamps its base bitmap budget to this range, and the
     * detailed bitmap size is clamped to it as well; both are compared with byte counts from
     * Runtime and Bitmap.getByteCount. They are not final, so a caller may change them before a
     * load starts.
     */
    static public       int    BITMAP_SIZE_MIN = 262144;
    static public       int    BITMAP_SIZE_MAX = 16777216;

    /**
     * Gesture state kept by doTouch; 0 means no baseline yet, so the next move event only records
     * the finger positions instead of scrolling or zooming.
     */
    static private final int TOUCH_MODE_SCROLL = 1;
    static private final int TOUCH_MODE_ZOOM   = 2;
    static private final int TOUCH_MODE_ROTATE = 3;

    // Views and drawing objects
    private ImageView        mMapImageView  = null;  // View for main map image
    /**
     * The detailed view is added after the base view, so its partial, sharper image is drawn over
     * the coarser full map.
     */
    private ImageView        mMapImageView2 = null;  // View for detailed map image
    private ImageView        mPicImageView  = null;  // View for overlay image
    private Drawable         mMapDrawable   = null;
    private Drawable         mMapDrawable2  = null;
    private PictureDrawable  mPicDrawable   = null;
    private Picture          mPicture       = null;
    private Bitmap           mBitmap        = null;
    private Bitmap           mBitmap2       = null;
    /**
     * mMatrix maps base bitmap pixels to view pixels and mMatrix2 maps detailed bitmap pixels;
     * scrollBy and zoomBy apply the same translate and scale to both so the two layers stay
     * aligned between decodes.
     */
    private Matrix           mMatrix        = new Matrix();
    private Matrix           mMatrix2       = new Matrix();
    /**
     * Created with no looper argument, so it posts to the looper of the thread that constructs the
     * view; requestUpdate posts mRunnable through it.
     */
    private Handler          mHandler       = new Handler();
    private GestureDetector  mGestureDetector;

    // Settings
    private int              mMemoryUsage   = 50;
    private float            mDisplayDensity = 1.0f;
    /**
     * When true, a second bitmap is decoded from the region on screen, and the base bitmap budget
     * is divided by 5 to leave room for it.
     */
    private boolean          mAdaptiveQualityMode = true;

    // SubLocation fields
    private int    mViewWidth     = 0;     // View width
    private int    mViewHeight    = 0;     // View height
    private int    mImageWidth    = 0;     // Image width
    private int    mImageHeight   = 0;     // Image height
    /**
     * Original image pixels per base bitmap pixel; the expression mImageWidth / mSampleSize, used
     * throughout, is the base bitmap width in integer division, e.g. 2001 / 2 gives 1000.
     */
    private int    mSampleSize    = 1;     // Bitmap sample size
    private int    mLocation      = 0;     // Current location identifier
    private int    mSubLocation   = 0;     // Current sublocation identifier
    private float  mMapWidth      = 0.0f;  // Map width
    private float  mMapHeight     = 0.0f;  // Map height
    /**
     * Position, in scaled image pixels (base bitmap pixels times mRatio), of the image point that
     * sits at the view center; scrollBy keeps it between 0 and the scaled image size.
     */
    private float  mCenterX       = 0.0f;  // Center X-coordinate
    private float  mCenterY       = 0.0f;  // Center Y-coordinate
    /**
     * Screen pixels per base bitmap pixel; the zoom factor equals mRatio times the bitmap width
     * divided by mMapWidth.
     */
    private float  mRatio         = 1.0f;  // Scale ratio
    private float  mZoomFactor    = 1.0f;  // Zoom factor
    private float  mZoomFactorMin = 1.0f;  // Minimal zoom factor
    private float  mZoomFactorMax = 1000.0f;  // Maximal zoom factor
    /**
     * Map point in meters at the view center, with y pointing up from the bottom edge; scrollBy
     * rewrites it after every move, so a reload after a size change restores the same center.
     */
    private LocationPoint   mTargetPoint = new LocationPoint();  // Target point
    
    private SubLocationImage  mSubLocationImage = null;

    // Touch fields
    private int    mTouchMode     = 0;   // Touch mode
    /**
     * Finger positions from the previous move event, compared with the current ones to get scroll
     * offsets and pinch distances.
     */
    private PointF mTouchPoints[] = {
        new PointF(0.0f, 0.0f),
        new PointF(0.0f, 0.0f),
        new PointF(0.0f, 0.0f)
    };
    
    /**
     * Receives callbacks; every call site checks for null, so with no listener nothing is
     * reported.
     */
    Listener  mListener = null;
    
    /**
     * Region decoder over the original JPG or PNG data, created by the loader and used by
     * DecoderTask; it stays null for SVG images.
     */
    private BitmapRegionDecoder  mBitmapDecoder = null;
    private DecoderTask          mDecoderTask   = null;
    /**
     * Region, in original image pixels, most recently handed to DecoderTask; the runnable compares
     * the visible region with it to decide whether a new decode is needed.
     */
    private Rect                 mDecodeRect    = new Rect(0, 0, 0, 0);
    
    SubLocationLoaderTask  mSubLocationLoaderTask = null;

    /**
     * Set while mRunnable is posted and not yet run, so repeated requestUpdate calls within one
     * frame post only once.
     */
    private boolean mUpdateRequested = false;

    /**
     * LocationView listener
     * <p>
     * Used to get notifications about user actions.
     */
    static public class Listener
    {
        /** Notification about the start of drawing of the particular SubLocation */
        public void onDraw(Canvas canvas) {}

        /** Notification that SubLocation loading has finished */
        public void onLoadFinished() {}

        /** Notification that SubLocation loading has failed or has been interrupted */
        public void onLoadFailed()   {}

        /**
         * Notification about scrolling on the map
         * @param x X-coordinate in meters
         * @param y Y-coordinate in meters
         */
        public void onScroll(float x, float y, boolean isUserAction) {}

        /**
         * Notification about zooming on the map
         * @param zoomFactor Zoom factor
         */
        public void onZoom(float zoomFactor, boolean isUserAction) {}

        /**
         * Notification about the user's SINGLE-TAP on the map
         * @param x X-coordinate in pixels
         * @param y Y-coordinate in pixels
         */
        public void onClick(float x, float y)       {}

        /**
         * Notification about the user's LONG-TAP on the map
         * @param x X-coordinate in pixels
         * @param y Y-coordinate in pixels
         */
        public void onLongClick(float x, float y)   {}

        /**
         * Notification about the user's DOUBLE-TAP on the map
         * @param x X-coordinate in pixels
         * @param y Y-coordinate in pixels
         */
        public void onDoubleClick(float x, float y) {}
    };
    
    /**
     * The overlay is added last, so it is drawn on top and is the view that receives touches.
     */
    public LocationView(Context context)
    {
        super(context);
        
        mMapImageView  = new ImageView(context);
        mMapImageView2 = new ImageView(context);
        mPicImageView  = new ImageView(context);
        
        addView(mMapImageView);
        addView(mMapImageView2);
        addView(mPicImageView);
        
        init(context); 
    }
    
    public LocationView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        
        mMapImageView  = new ImageView(context, attrs);
        mMapImageView2 = new ImageView(context, attrs);
        mPicImageView  = new ImageView(context, attrs);
        
        // One set of layout params, built from the same attributes, is shared by all three
        // children.
        FrameLayout.LayoutParams params = generateLayoutParams(attrs);

        addView(mMapImageView, params);
        addView(mMapImageView2, params);
        addView(mPicImageView, params);
        
        init(context); 
    }

    public LocationView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        
        mMapImageView  = new ImageView(context, attrs, defStyle);
        mMapImageView2 = new ImageView(context, attrs, defStyle);
        mPicImageView  = new ImageView(context, attrs, defStyle);
        
        FrameLayout.LayoutParams params = generateLayoutParams(attrs);

        addView(mMapImageView, params);
        addView(mMapImageView2, params);
        addView(mPicImageView, params);
        
        init(context); 
    }
    
    @Override
    public void setBackgroundColor(int color)
    {
        super.setBackgroundColor(color);
        mMapImageView.setBackgroundColor(color);
        mMapImageView.setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * Reads the display density, wires tap detection and drag or pinch handling to the overlay
     * view, and sets up the layout of the two map views.
     */
    private void init(Context context)
    {
        // Initializing fields
        mDisplayDensity = context.getResources().getDisplayMetrics().density;
        
        // Initialize GestureDetector for handling of touch events
        GestureDetector.SimpleOnGestureListener listener = new GestureDetector.SimpleOnGestureListener()
        {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e)
            {
                if (mListener != null)
                    mListener.onClick(e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e)
            {
                if (mListener != null)
                    mListener.onDoubleClick(e.getX(), e.getY());
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e)
            {
                if (mListener != null)
                    mListener.onLongClick(e.getX(), e.getY());
            }

            @Override
            public boolean onDown(MotionEvent e)
            {
                return true;
            }
        };

        mGestureDetector = new GestureDetector(context, listener);
        
        mPicImageView.setBackgroundColor(Color.argb(0, 0, 0, 0));
        // Every event goes first to doTouch for dragging and pinching and then to the gesture
        // detector for taps; returning true consumes the down event, so the overlay keeps getting
        // the rest of each gesture.
        mPicImageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                doTouch(event);
                mGestureDetector.onTouchEvent(event);
                return true;
            }
        });
        
        mMapImageView.setEnabled(false);
        mMapImageView2.setEnabled(false);
        
        {
            // The cast holds because children added to a FrameLayout, with default or generated
            // params, carry FrameLayout.LayoutParams, which extend MarginLayoutParams.
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)mMapImageView.getLayoutParams();
            
            params.leftMargin   = 0;
            params.topMargin    = 0;
            params.rightMargin  = 0;
            params.bottomMargin = 0;
            
            mMapImageView.setLayoutParams(params);
        }
        
        {
            ViewGroup.MarginLayoutParams params2 = (ViewGroup.MarginLayoutParams)mMapImageView2.getLayoutParams();
            
            params2.leftMargin   = 0;
            params2.topMargin    = 0;
            params2.rightMargin  = 0;
            params2.bottomMargin = 0;
            
            mMapImageView2.setLayoutParams(params2);
            // MATRIX scale type makes setImageMatrix control placement; the base view gets the
            // same type when the loader installs its drawable.
            mMapImageView2.setScaleType(ImageView.ScaleType.MATRIX);
        }
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        // The initial ratio, overlay picture size and detailed bitmap size all derive from the
        // view size, so a size change with a sublocation selected restarts the loader, cancelling
        // any load still running.
        mViewWidth  = w;
        mViewHeight = h;
        
        if (mViewWidth > 0 && mViewHeight > 0 && mSubLocation > 0)
        {
            if (mSubLocationLoaderTask != null)
                mSubLocationLoaderTask.cancel(true);
            
            mSubLocationLoaderTask = new SubLocationLoaderTask();
            mSubLocationLoaderTask.execute();
        }
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        // Posts a redraw so the current state is drawn once the view is attached.
        requestUpdate();
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();

        // Pending tasks are cancelled and bitmaps freed; the selected sublocation, zoom factor and
        // target point stay, so a later reload can restore them.
        if (mSubLocationLoaderTask != null)
        {
            mSubLocationLoaderTask.cancel(true);
            mSubLocationLoaderTask = null;
        }

        if (mDecoderTask != null)
        {
            mDecoderTask.cancel(true);
            mDecoderTask = null;
        }
        
        clearBitmaps();
    }

    @Override 
    protected void onWindowVisibilityChanged(int visibility)
    {
        super.onWindowVisibilityChanged(visibility);
        
        switch (visibility)
        {
        // While the window is hidden, running tasks are cancelled and bitmap memory is released;
        // the selected sublocation is kept for reloading.
        case View.INVISIBLE:
        case View.GONE:
            if (mSubLocationLoaderTask != null)
            {
                mSubLocationLoaderTask.cancel(true);
                mSubLocationLoaderTask = null;
            }
            
            if (mDecoderTask != null)
            {
                mDecoderTask.cancel(true);
                mDecoderTask = null;
            }
            
            clearBitmaps();
            Runtime.getRuntime().gc();
            break;
            
        case View.VISIBLE:
            // Becoming visible reloads the selected sublocation, because the bitmaps were freed
            // when the window was hidden.
            if (mViewWidth > 0 && mViewHeight > 0 && mSubLocation > 0)
            {
                if (mSubLocationLoaderTask != null)
                    mSubLocationLoaderTask.cancel(true);
                
                mSubLocationLoaderTask = new SubLocationLoaderTask();
                mSubLocationLoaderTask.execute();
            }
            
            requestUpdate();
            break;
        }
    }

    /**
     * Turns drags into scrollBy and two-finger pinches into zoomBy. Each move is measured against
     * the points saved from the previous move, and only when the mode already matches, so the
     * first move after a down or a finger change sets a baseline instead of jumping.
     */
    private void doTouch(MotionEvent event)
    {
        // Until a sublocation has finished loading there is no overlay drawable, and touches do
        // nothing here.
        if (mPicDrawable == null)
            return;

        long eventTime = System.currentTimeMillis();
        int action     = event.getActionMasked();
        int pointerIdx = event.getActionIndex();
        int count      = event.getPointerCount();
        
        PointF points[] = new PointF[count];
        for (int i = 0; i < count; ++i)
        {
            points[i] = new PointF(event.getX(i), event.getY(i));
        }

        switch (action)
        {
        case MotionEvent.ACTION_DOWN:
            mTouchPoints[0].set(points[0]);
            mTouchMode = 0;
            break;
        case MotionEvent.ACTION_UP:
            mTouchMode = 0;
            break;
        case MotionEvent.ACTION_MOVE:
            // Dragging right gives a positive dx, which scrollBy subtracts from the center, so the
            // map follows the finger.
            if (count == 1)
            {
                if (mTouchMode == TOUCH_MODE_SCROLL)
                {
                    float dx = points[0].x - mTouchPoints[0].x;
                    float dy = points[0].y - mTouchPoints[0].y;
                    scrollBy(dx, dy, true);
                }
                
                mTouchMode = TOUCH_MODE_SCROLL;
                mTouchPoints[0].set(points[0]);
            }
            else if (count == 2)
            {
                if (mTouchMode == TOUCH_MODE_ZOOM)
                {
                    float oldDistance = PointF.length(mTouchPoints[0].x - mTouchPoints[1].x,
                            mTouchPoints[0].y - mTouchPoints[1].y);
                    float newDistance = PointF.length(points[0].x - points[1].x,
                            points[0].y - points[1].y);
                    
                    // The pinch delta is the ratio of finger distances, e.g. 100 px growing to 150
                    // px gives 1.5; both distances are floored at 1 so that touching fingers do
                    // not divide by zero.
                    zoomBy(Math.max(newDistance, 1.0f) / Math.max(oldDistance, 1.0f), true);
                }
                
                mTouchMode = TOUCH_MODE_ZOOM;
                
                mTouchPoints[0].set(points[0]);
                mTouchPoints[1].set(points[1]);
            }
            break;
        // Other actions, such as a second finger going down or up or a cancel, clear the mode, so
        // the next move starts a new baseline with the new finger count.
        default:
            mTouchMode = 0;
            break;
        }
    }

    private void printState()
    {
        String text = String.format(Locale.ENGLISH, "Ratio=%.2f; Center=(%.2f, %.2f); Size=%.2fx%.2f",
                mRatio, mCenterX, mCenterY, mImageWidth / mSampleSize * mRatio, mImageHeight / mSampleSize * mRatio);
        Logger.d(TAG, 2, text);
    }

    /**
     * Logs heap figures in whole megabytes, with "total" meaning the maximum heap size.
     */
    private void printMemory()
    {
        Runtime runtime = Runtime.getRuntime();
        long usedMemMB  = (runtime.totalMemory() - runtime.freeMemory()) / 1048576L;
        long maxHeapMB  = runtime.maxMemory() / 1048576L;
        
        String text = String.format(Locale.ENGLISH, "Memory: total=%d MB, used=%d MB, free=%d MB",
                maxHeapMB, usedMemMB, maxHeapMB - usedMemMB);
        Logger.d(TAG, 2, text);
    }

    /**
     * Returns bytes, not megabytes: the maximum heap minus what is in use, which counts heap the
     * runtime has not yet claimed as free.
     */
    private long getFreeMemory()
    {
        Runtime runtime = Runtime.getRuntime();
        long usedMemMB  = (runtime.totalMemory() - runtime.freeMemory());
        long maxHeapMB  = runtime.maxMemory();
        return maxHeapMB - usedMemMB;
    }

    /**
     * Compares the current looper with the main looper and throws a RuntimeException carrying the
     * method name when they differ.
     */
    private void checkUiThread(String name)
    {
        if (Looper.myLooper() != Looper.getMainLooper())
            throw new RuntimeException("Error: " + name + " should be called from the main thread!");
    }

    /**
     * Scrolling the map
     * <p>
     * This method is used to manually change the position of the map.
     * @param x X-coordinate offset in pixels.
     * @param y Y-coordinate offset in pixels.
     * <p>
     * <u>UI THREAD ONLY!</u>
     */
    public void scrollBy(float x, float y)
    {
        checkUiThread("LocationView.scrollBy");
        scrollBy(x, y, false);
    }

    /**
     * Offsets are view pixels. The clamp keeps the new center inside the scaled image: with
     * mCenterX 50 and scaled width 100, x is limited to between -50 and 50, so x = 80 becomes 50
     * and the center ends at 0.
     */
    private void scrollBy(float x, float y, boolean isUserAction)
    {
        checkUiThread("LocationView.scrollBy");

        if (mPicDrawable == null)
            return;

        float maxOffsetX = mCenterX;
        float minOffsetX = mCenterX - mImageWidth / mSampleSize * mRatio;

        float maxOffsetY = mCenterY;
        float minOffsetY = mCenterY - mImageHeight / mSampleSize * mRatio;

        x = Math.max(Math.min(x, maxOffsetX), minOffsetX);
        y = Math.max(Math.min(y, maxOffsetY), minOffsetY);
        
        mCenterX -= x;
        mCenterY -= y;
        
        // Converts the scaled pixel center to meters and flips y, because image rows grow downward
        // while map y grows upward.
        mTargetPoint.location    = mLocation;
        mTargetPoint.subLocation = mSubLocation;
        mTargetPoint.x           = mMapWidth * mCenterX / mRatio / (mImageWidth / mSampleSize);
        mTargetPoint.y           = -mMapHeight * mCenterY / mRatio / (mImageHeight / mSampleSize) + mMapHeight;
        
        // Both matrices move by the same pixel offset that was removed from the center, keeping
        // the drawn image consistent with mCenterX and mCenterY.
        mMatrix.postTranslate(x, y);
        mMatrix2.postTranslate(x, y);
        
        requestUpdate();
        
        if (mListener != null)
            mListener.onScroll(mTargetPoint.x, mTargetPoint.y, isUserAction);
    }

    /**
     * Zooming the map
     * <p>
     * This method is used to change the current zoom level of the map.
     * <p>
     * @param zoomFactorDelta Zoom factor delta
     * <p>
     * <u>UI THREAD ONLY!</u>
     */
    public void zoomBy(float zoomFactorDelta)
    {
        checkUiThread("LocationView.zoomBy");
        zoomBy(zoomFactorDelta, false);
    }

    /**
     * Scales about the view center. The delta is clamped so the new ratio stays between the ratios
     * that give mZoomFactorMin and mZoomFactorMax, e.g. with map width 100 m, a 1000 px bitmap and
     * range 1 to 1000, ratio lies between 0.1 and 100, so zooming out at 0.1 does nothing.
     */
    private void zoomBy(float zoomFactorDelta, boolean isUserAction)
    {
        checkUiThread("LocationView.zoomBy");
        
        if (mPicDrawable == null)
            return;

        float ratioMax = mZoomFactorMax * mMapWidth / (mImageWidth / mSampleSize);
        float ratioMin = mZoomFactorMin * mMapWidth / (mImageWidth / mSampleSize);
        
        zoomFactorDelta = Math.max(Math.min(zoomFactorDelta, ratioMax / mRatio), ratioMin / mRatio);

        // Update image matrix
        mRatio      *= zoomFactorDelta;
        // A scale about the view center keeps that point fixed on screen, so its position in
        // scaled image pixels grows by the same factor as the ratio.
        mCenterX    *= zoomFactorDelta;
        mCenterY    *= zoomFactorDelta;
        // Screen pixels per meter: scaled image width over map width, e.g. ratio 0.2 times 1000 px
        // over 100 m gives 2.
        mZoomFactor = mRatio * (mImageWidth / mSampleSize) / mMapWidth;
        mMatrix.postScale(zoomFactorDelta, zoomFactorDelta, mViewWidth / 2, mViewHeight / 2);
        mMatrix2.postScale(zoomFactorDelta, zoomFactorDelta, mViewWidth / 2, mViewHeight / 2);

        requestUpdate();
        
        if (mListener != null)
            mListener.onZoom(mZoomFactor, isUserAction);
    }

    /**
     * Getting screen coordinates for the particular LocationPoint
     * @param locationPoint LocationPoint
     * @return Screen coordinates
     * <p>
     * <u>UI THREAD ONLY!</u>
     */
    public PointF getScreenCoordinates(LocationPoint locationPoint)
    {
        return getScreenCoordinates(locationPoint.x, locationPoint.y);
    }

    /**
     * Getting screen coordinates for the particular absolute map coordinates
     * @param absX X-coordinate in meters
     * @param absY Y-coordinate in meters
     * @return Screen coordinates
     * <p>
     * <u>UI THREAD ONLY!</u>
     */
    public PointF getScreenCoordinates(float absX, float absY)
    {
        // Meters become scaled image pixels and are then placed relative to the view center, e.g.
        // at 2 px per meter, x = 30 m gives 60; with center 100 and view width 400 the screen x is
        // 60 - 100 + 200 = 160. Y is measured down from the map top.
        float screenX = absX * (mImageWidth / mSampleSize) * mRatio / mMapWidth;
        float screenY = (mMapHeight - absY) / mMapHeight * (mImageHeight / mSampleSize) * mRatio;
        return new PointF(screenX - mCenterX + mViewWidth /2, screenY - mCenterY + mViewHeight / 2);       
    }

    /**
     * Getting X-length in screen pixels corresponding to a particular absolute X-length in meters
     * @param lengthX X-length in meters
     * @return X-length in screen pixels
     * <p>
     * <u>UI THREAD ONLY!</u>
     */
    public float getScreenLengthX(float lengthX)
    {
        // Uses the same pixels-per-meter scale as getScreenCoordinates, without the offset.
        return lengthX * (mImageWidth / mSampleSize) * mRatio / mMapWidth;
    }

    /**
     * Getting Y-length in screen pixels corresponding to a particular absolute Y-length in meters
     * @param lengthY Y-length in meters
     * @return Y-length in screen pixels
     * <p>
     * <u>UI THREAD ONLY!</u>
     */
    public float getScreenLengthY(float lengthY)
    {
        return lengthY * (mImageHeight / mSampleSize) * mRatio / mMapHeight;
    }

    /**
     * Getting absolute map coordinates based on screen coordinates
     * @param x X-coordinate in screen pixels
     * @param y Y-coordinate in screen pixels
     * @return Absolute map coordinates
     * <p>
     * <u>UI THREAD ONLY!</u>
     */
    public PointF getAbsCoordinates(float x, float y)
    {
        // Inverse of getScreenCoordinates: the view position is shifted to scaled image pixels,
        // then divided down to meters, and y is flipped back to grow upward.
        x += mCenterX - mViewWidth / 2;
        y += mCenterY - mViewHeight / 2;
        return new PointF(mMapWidth * x / mRatio / (mImageWidth / mSampleSize),
                          mMapHeight * (1.0f - y / mRatio / (mImageHeight / mSampleSize)));   
    }

    /**
     * Getting absolute X-length in meters corresponding to a particular X-length in screen pixels
     * @param lengthX X-length in pixels
     * @return Absolute X-length in meters
     * <p>
     * <u>UI THREAD ONLY!</u>
     */
    public float getAbsLengthX(float lengthX)
    {
        // Divides by the same pixels-per-meter scale that getScreenLengthX multiplies by.
        return lengthX * mMapWidth / (mImageWidth / mSampleSize) / mRatio;
    }

    /**
     * Getting absolute Y-length in meters corresponding to a particular Y-length in screen pixels
     * @param lengthY Y-length in pixels
     * @return Absolute Y-length in meters
     * <p>
     * <u>UI THREAD ONLY!</u>
     */
    public float getAbsLengthY(float lengthY)
    {
        return lengthY * mMapHeight / (mImageHeight / mSampleSize) / mRatio;
    }

    /**
     * Getting the current zoom factor
     * @return Zoom factor
     * <p>
     * <u>UI THREAD ONLY!</u>
     */
    public float getZoomFactor()
    {
        return mZoomFactor;
    }

    /**
     * Setting the current zoom factor
     * @param zoomFactor Zoom factor
     * <p>
     * <u>UI THREAD ONLY!</u>
     */
    public void setZoomFactor(float zoomFactor)
    {
        // Nothing happens until a sublocation is selected.
        if (mLocation == 0 || mSubLocation == 0)
            return;
        
        // The value is stored even when nothing is loaded yet; the loader reapplies it after
        // computing the initial ratio.
        mZoomFactor = Math.min(Math.max(zoomFactor, 1.0f), 1000.0f);
        
        if (mViewWidth > 0 && mViewHeight > 0 && mImageWidth > 0 && mImageHeight > 0 && mMapWidth > 1.0f && mMapHeight > 1.0f)
        {
            // Delta equals the requested factor over the current one, e.g. from 2 to 5 gives 2.5;
            // zoomBy then clamps it to the configured range.
            float factor = mZoomFactor / (mImageWidth / mSampleSize * mRatio / mMapWidth);
            zoomBy(factor, false);
        }
    }

    /**
     * Setting new allowed range of zoom factors
     * @param minZoomFactor New minimal zoom factor
     * @param maxZoomFactor New maximal zoom factor
     * <p>
     * <u>UI THREAD ONLY!</u>
     */
    public void setZoomRange(float minZoomFactor, float maxZoomFactor)
    {
        // The minimum is raised to 1 and the maximum lowered to 1000, and a maximum below the
        // minimum is lifted to it.
        mZoomFactorMin = Math.max(minZoomFactor, 1.0f);
        mZoomFactorMax = Math.min(maxZoomFactor, 1000.0f);
        mZoomFactorMax = Math.max(mZoomFactorMax, mZoomFactorMin);
        
        // A zoom by 1 leaves the ratio unchanged but runs the range clamp in zoomBy, pulling the
        // current zoom into the new range.
        if (mViewWidth > 0 && mViewHeight > 0 && mImageWidth > 0 && mImageHeight > 0 && mMapWidth > 1.0f && mMapHeight > 1.0f)
            zoomBy(1.0f, false);
    }

    /**
     * Getting the map center coordinates (centrally of screen)
     * @return Copy of the current target point
     * <p>
     * <u>UI THREAD ONLY!</u>
     */
    public LocationPoint getTargetPoint()
    {
        // Returns a new object, so changes made by the caller do not move the map.
        return new LocationPoint(mTargetPoint);
    }

    /**
     * Moving the map center to the particular LocationPoint (should be from the same SubLocation)
     * @param locationPoint The new center
     * <p>
     * <u>UI THREAD ONLY!</u>
     */
    public void setTargetPoint(LocationPoint locationPoint)
    {
        if (mLocation == 0 || mSubLocation == 0)
            return;
        
        // A point from another location or sublocation is ignored.
        if (mLocation != locationPoint.location || mSubLocation != locationPoint.subLocation)
            return;  // We do not allow to move to another (sub)location
        
        mTargetPoint.location    = locationPoint.location;
        mTargetPoint.subLocation = locationPoint.subLocation;
        mTargetPoint.x           = locationPoint.x;
        mTargetPoint.y           = locationPoint.y;
        
        if (mViewWidth > 0 && mViewHeight > 0 && mImageWidth > 0 && mImageHeight > 0 && mMapWidth > 1.0f && mMapHeight > 1.0f)
        {
            // The offset is the current center minus the target in scaled pixels, which scrollBy
            // subtracts; e.g. at 2 px per meter, a target x of 30 m is 60 px, and with center 100
            // the offset is 40, leaving the center at 60.
            float centerX = mCenterX - mImageWidth / mSampleSize * mRatio / mMapWidth * mTargetPoint.x;
            float centerY = mCenterY - mImageHeight / mSampleSize * mRatio / mMapHeight * (mMapHeight - mTargetPoint.y);
            scrollBy(centerX, centerY, false);
        }
    }

    /**
     * Setting allowed memory usage as percent from total available memory
     * @param percent Percent of available memory to use
     * <p>
     * <u>UI THREAD ONLY!</u>
     */
    public void setMemoryUsage(int percent)
    {
        // Takes effect when the next SubLocationLoaderTask is constructed.
        mMemoryUsage = Math.min(Math.max(percent, 5), 95);
    }

    /**
     * Setting adaptive quality mode for the map smooth and fast zooming
     * @param adaptive adaptive quality mode
     * <p>
     * <u>UI THREAD ONLY!</u>
     */
    public void setAdaptiveQualityMode(boolean adaptive)
    {
        mAdaptiveQualityMode = adaptive;
    }

    /**
     * Loading sublocation image
     * @param subLocation SubLocation object
     * @return true if the sublocation has been selected (it may fail to load if the data is corrupted)
     * <p>
     * <u>UI THREAD ONLY!</u>
     */
    public boolean loadSubLocation(SubLocation subLocation)
    {
        // Checks the sublocation, resets all view state and starts the background load; the result
        // is reported later through onLoadFinished or onLoadFailed.
        checkUiThread("LocationView.loadSubLocation");

        // Interrupting loading of the previous sublocation
        if (mSubLocationLoaderTask != null)
        {
            // An unfinished previous load counts as failed, so the listener still gets one outcome
            // for it.
            mSubLocationLoaderTask.cancel(true);
            mSubLocationLoaderTask = null;
            
            if (mListener != null)
                mListener.onLoadFailed();
        }
        
        if (subLocation == null)
        {
            Logger.d(TAG, 1, "Invalid sublocation!");
            return false;
        }
        
        if (subLocation.id <= 0)
        {
            Logger.d(TAG, 1, "Invalid sublocation identifier!");
            return false;
        }
        
        if (subLocation.width < 1.0f || subLocation.height < 1.0f)
        {
            Logger.d(TAG, 1, "Invalid sublocation size!");
            return false;
        }

        // State is cleared only after validation, so an invalid argument leaves only the earlier
        // load cancelled and keeps the old map.
        clearState();
        
        Logger.d(TAG, 2, "Loading sublocation: STARTED: " + subLocation.name);
        
        mLocation      = subLocation.location;
        mSubLocation   = subLocation.id;
        mSubLocationImage = subLocation.getImage();
        mMapWidth      = subLocation.width;
        mMapHeight     = subLocation.height;
        
        // Without a size the load is deferred; onSizeChanged starts it once the view is laid out,
        // and true is still returned.
        if (mViewWidth > 0 || mViewHeight > 0)
        {
            mSubLocationLoaderTask = new SubLocationLoaderTask();
            mSubLocationLoaderTask.execute();
        }
        
        return true;
    }

    /**
     * Cancelling loading of the current sublocation image
     * <p>
     * <u>UI THREAD ONLY!</u>
     */
    public void cancelSubLocation()
    {
        checkUiThread("LocationView.cancelSubLocation");
        
        Logger.d(TAG, 2, "Cancelling sublocation");
        clearState();
    }

    /**
     * Cancels both tasks, resets every map and view field to its empty value, blanks the map views
     * and frees the bitmaps; the zoom factor goes back to the minimum.
     */
    private void clearState()
    {
        checkUiThread("LocationView.clearState");
        
        if (mSubLocationLoaderTask != null)
        {
            mSubLocationLoaderTask.cancel(true);
            mSubLocationLoaderTask = null;
        }
        
        if (mDecoderTask != null)
        {
            mDecoderTask.cancel(true);
            mDecoderTask = null;
        }
        
        mLocation         = 0;
        mSubLocation      = 0;
        mMapWidth         = 0.0f;
        mMapHeight        = 0.0f;
        mImageWidth       = 0;
        mImageHeight      = 0;
        mSampleSize       = 1;
        mCenterX          = 0.0f;
        mCenterY          = 0.0f;
        mRatio            = 1.0f;
        mZoomFactor       = mZoomFactorMin;
        mMatrix           = new Matrix();
        mTargetPoint      = new LocationPoint();
        mBitmapDecoder    = null;
        mMapDrawable      = null;
        mMapDrawable2     = null;
        mPicDrawable      = null;
        mPicture          = null;
        
        // The views are blanked before the bitmaps they draw are recycled in clearBitmaps.
        mMapImageView.setImageResource(android.R.color.transparent);
        mMapImageView2.setImageResource(android.R.color.transparent);
        
        clearBitmaps();
    }

    /**
     * Each view is blanked and its drawable dropped before the bitmap is recycled, so no view
     * keeps drawing a recycled bitmap.
     */
    private void clearBitmaps()
    {
        checkUiThread("LocationView.clearBitmaps");
        
        if (mBitmap != null)
        {
            mMapImageView.setImageResource(android.R.color.transparent);
            mMapDrawable = null;
            mBitmap.recycle();
            mBitmap = null;
        }
        
        if (mBitmap2 != null)
        { 
            mMapImageView2.setImageResource(android.R.color.transparent);
            mMapDrawable2 = null;
            mBitmap2.recycle();
            mBitmap2 = null;
        }
        
        if (mBitmapDecoder != null)
        {
            mBitmapDecoder.recycle();
            mBitmapDecoder = null;
        }
        
        Runtime.getRuntime().gc();
        printMemory();
    }
    
    private void requestUpdate()
    {
        // Runs the update at most once per posted message, however many scroll, zoom or redraw
        // calls happen before it runs.
        checkUiThread("LocationView.requestUpdate");
        
        if (mUpdateRequested)
            return;
        
        mUpdateRequested = true;
        mHandler.post(mRunnable);
    }
    
    /**
     * Posted by requestUpdate. It may start a detail decode, re-records the overlay through the
     * listener, and pushes both matrices to the map views.
     */
    final Runnable mRunnable = new Runnable()
    {
        public void run()
        {
            // The flag is cleared first, so a requestUpdate made during this run, for example from
            // onDraw, posts a new update.
            mUpdateRequested = false;
            
            // Nothing is drawn before the view has a size.
            if (mViewWidth == 0 || mViewHeight == 0)
                return;

            if (mAdaptiveQualityMode && mBitmap2 != null)
            {
                // Both names hold the smaller view side; half of it is the margin added on each
                // side of the decode region.
                int cropSize = Math.min(mViewWidth, mViewHeight);
                int viewSize = Math.min(mViewWidth, mViewHeight);
                
                // Image region currently visible on the screen
                int bmpRect0Left   = Math.max(Math.round((mCenterX - mViewWidth / 2) / mRatio * mSampleSize), 0);
                int bmpRect0Top    = Math.max(Math.round((mCenterY - mViewHeight / 2) / mRatio * mSampleSize), 0);
                int bmpRect0Right  = Math.min(Math.round((mCenterX + mViewWidth / 2) / mRatio * mSampleSize), mImageWidth);
                int bmpRect0Bottom = Math.min(Math.round((mCenterY + mViewHeight / 2) / mRatio * mSampleSize), mImageHeight);

                // Visible region extended by a margin, used for decoding
                int bmpRect1Left   = Math.max(Math.round(((mCenterX - mViewWidth / 2) - cropSize / 2) / mRatio * mSampleSize), 0);
                int bmpRect1Top    = Math.max(Math.round(((mCenterY - mViewHeight / 2) - viewSize / 2) / mRatio * mSampleSize), 0);
                int bmpRect1Right  = Math.min(Math.round(((mCenterX + mViewWidth / 2) + cropSize / 2) / mRatio * mSampleSize), mImageWidth);
                int bmpRect1Bottom = Math.min(Math.round(((mCenterY + mViewHeight / 2) + viewSize / 2) / mRatio * mSampleSize), mImageHeight);

                // The last decode is reused only while it still covers what is on screen; the
                // initial empty mDecodeRect fails the check, so the first update with a detailed
                // bitmap starts a decode.
                boolean fitToBounds = (bmpRect0Left >= mDecodeRect.left);
                fitToBounds = fitToBounds && (bmpRect0Right <= mDecodeRect.right);
                fitToBounds = fitToBounds && (bmpRect0Top >= mDecodeRect.top);
                fitToBounds = fitToBounds && (bmpRect0Bottom <= mDecodeRect.bottom);
                // After zooming in, the wanted region shrinks; below 75 percent of the decoded
                // size, e.g. under 750 px for a 1000 px decode, a new decode at a finer sample is
                // started.
                fitToBounds = fitToBounds && (bmpRect1Right - bmpRect1Left >= mDecodeRect.width() * 0.75f);
                fitToBounds = fitToBounds && (bmpRect1Bottom - bmpRect1Top >= mDecodeRect.height() * 0.75f);

                if (!fitToBounds)
                {
                    // Cancelling the running task before starting a new one lets only the latest
                    // region reach onPostExecute.
                    mDecodeRect.set(bmpRect1Left, bmpRect1Top, bmpRect1Right, bmpRect1Bottom);
                    
                    if (mDecoderTask != null)
                        mDecoderTask.cancel(true);
                    
                    mDecoderTask = new DecoderTask();
                    mDecoderTask.execute();
                }
            }
            
            // The overlay Picture is recorded again from scratch, so its content is exactly what
            // the listener draws during this call.
            if (mPicDrawable != null && mListener != null)
            {
                Picture picture = mPicDrawable.getPicture();
                Canvas canvas = picture.beginRecording(mViewWidth, mViewHeight);
                mListener.onDraw(canvas);
                picture.endRecording();
                mPicImageView.invalidate();
            }

            if (mMapDrawable != null)
            {
                mMapImageView.setImageMatrix(mMatrix);
                mMapImageView.invalidate();
            }
            
            if (mMapDrawable2 != null)
            {
                mMapImageView2.setImageMatrix(mMatrix2);
                mMapImageView2.invalidate();
            }
        }
    };
    
    /**
     * Setting the LocationView listener
     * <p>
     * Used to get notifications about user actions.
     * @param listener LocationView.Listener object
     * <p>
     * <u>UI THREAD ONLY!</u>
     */
    public void setListener(Listener listener)
    {
        checkUiThread("LocationView.setListener");
        mListener = listener;
    }

    /**
     * Getting map width in meters
     * @return Map width
     * <p>
     * <u>UI THREAD ONLY!</u>
     */
    public float getMapWidth()
    {
        checkUiThread("LocationView.getMapWidth");
        return mMapWidth;
    }

    /**
     * Getting map height in meters
     * @return Map height
     * <p>
     * <u>UI THREAD ONLY!</u>
     */
    public float getMapHeight()
    {
        checkUiThread("LocationView.getMapHeight");
        return mMapHeight;
    }

    /**
     * Force redrawing the LocationView
     * <p>
     * <u>UI THREAD ONLY!</u>
     */
    public void redraw()
    {
        checkUiThread("LocationView.redraw");
        requestUpdate();
    }

    /**
     * Decodes one region of the original image into mBitmap2 off the main thread. The runnable
     * creates it only when mBitmap2 exists, because the constructor reads its size and config.
     */
    class DecoderTask extends AsyncTask<Void, Void, Bitmap>
    {
        /**
         * Waiting before decoding lets a fast gesture cancel the task cheaply; cancel(true)
         * interrupts the sleep and the task returns without decoding.
         */
        private final int DECODE_DELAY_MS  = 250;

        private final BitmapRegionDecoder bitmapDecoder;
        private final Bitmap.Config  bitmapConfig;
        private final int            bitmapWidth;
        private final int            bitmapHeight;
        private final int            maxSampleSize;
        private       Rect           decodeRect;
        private       int            sampleSize;
        
        /**
         * Copies the decoder, the detailed bitmap's size and config, the base sample size and the
         * region while still on the main thread.
         */
        public DecoderTask()
        {
            bitmapDecoder  = mBitmapDecoder;
            bitmapConfig   = mBitmap2.getConfig();
            bitmapWidth    = mBitmap2.getWidth();
            bitmapHeight   = mBitmap2.getHeight();
            maxSampleSize  = mSampleSize;
            decodeRect     = new Rect(mDecodeRect);
            sampleSize     = 1;
        }
        
        @Override protected Bitmap doInBackground(Void... args)
        {
            Bitmap bitmap = null;
            
            if (bitmapDecoder == null)
                return null;
            
            // Finding the smallest sample size at which the region fits into the detailed bitmap
            for (sampleSize = 1; decodeRect.width() / sampleSize > bitmapWidth || decodeRect.height() / sampleSize > bitmapHeight; ++sampleSize);
            // A sample not finer than the base bitmap's would add no detail, so no decode is done.
            if (sampleSize >= maxSampleSize)
                return null;

            try
            {
                Thread.sleep(DECODE_DELAY_MS);
            }
            catch (Throwable e)
            {
                return null;
            }
            
            if (isCancelled())
                return null;
            
            try
            {
                BitmapFactory.Options options  = new BitmapFactory.Options();
                options.inPreferredConfig      = bitmapConfig;
                options.inPreferQualityOverSpeed = true;
                options.inJustDecodeBounds     = false;
                options.inSampleSize           = sampleSize;
                options.inMutable              = false;
                bitmap = bitmapDecoder.decodeRegion(decodeRect, options);
            }
            catch (Throwable e)
            {
            }
            
            return bitmap;
        }
        
        @Override protected void onPostExecute(Bitmap result)
        {
            // The field is cleared before any check so the runnable can start a new decode after
            // this one.
            mDecoderTask = null;
            
            if (mBitmap2 == null)
                return;
            
            try
            {
                // Screen pixels per decoded pixel: each decoded pixel spans sampleSize original
                // pixels, and one original pixel shows as mRatio / mSampleSize, e.g. 0.5 * 2 / 4 =
                // 0.25.
                float ratio   = mRatio * sampleSize / mSampleSize;
                float centerX = mRatio * decodeRect.centerX() / mSampleSize - mCenterX;
                float centerY = mRatio * decodeRect.centerY() / mSampleSize - mCenterY;
                
                mMatrix2.reset();
                mMatrix2.postScale(ratio, ratio);
                // First centers the scaled decoded image in the view, then shifts it by how far
                // the region center lies from the current view center; current values are used, so
                // scrolling during the decode is accounted for.
                mMatrix2.postTranslate(
                        mViewWidth / 2  - decodeRect.width() * ratio / sampleSize / 2.0f,
                        mViewHeight / 2 - decodeRect.height() * ratio / sampleSize / 2.0f);
                mMatrix2.postTranslate(centerX, centerY);

                // Clearing first means a failed or skipped decode leaves the detailed layer
                // transparent, showing the base map instead of stale detail.
                mBitmap2.eraseColor(0);
                
                if (result != null)
                {
                    Canvas canvas = new Canvas(mBitmap2);
                    canvas.drawBitmap(result, 0.0f, 0.0f, null);
                    result.recycle();
                }

                printMemory();
                
                requestUpdate();
            }
            catch (Throwable e)
            {
                Logger.d(TAG, 1, Log.getStackTraceString(e));
            }
        }
    };

    /**
     * Decodes the selected sublocation image off the main thread into a downsampled bitmap plus a
     * region decoder, or into an SVG Picture; onPostExecute installs the result and sets up the
     * view.
     */
    private class SubLocationLoaderTask extends AsyncTask<Void, Void, Boolean>
    { 
        private final int viewWidth;
        private final int viewHeight;
        private final float mapWidth;
        private final float mapHeight;
        private final float displayDensity;
        private final SubLocationImage subLocImage;
        private BitmapRegionDecoder   decoder         = null;
        private int                   sampleSize      = 1;
        private int                   imageWidth      = 0;
        private int                   imageHeight     = 0;
        private Bitmap                bitmap          = null;
        private Picture               picture         = null;
        private long                  maxBitmapSize   = 0;
        
        public SubLocationLoaderTask()
        {
            // We will allocate allowed fraction of current free HEAP memory for bitmaps.
            // If adaptive quality mode is enabled it is important to leave enough memory
            // for second detailed bitmap.
            maxBitmapSize = getFreeMemory() * mMemoryUsage / 100;
            if (mAdaptiveQualityMode) maxBitmapSize /= 5;
            maxBitmapSize = Math.max(Math.min(maxBitmapSize, BITMAP_SIZE_MAX), BITMAP_SIZE_MIN);
            
            // The view and map sizes are read here on the main thread; doInBackground uses only
            // these copies.
            this.viewWidth     = mViewWidth;
            this.viewHeight    = mViewHeight;
            this.mapWidth      = mMapWidth;
            this.mapHeight     = mMapHeight;
            this.displayDensity = mDisplayDensity;
            this.subLocImage   = mSubLocationImage;
        }
        
        @Override protected Boolean doInBackground(Void... args)
        {
            byte[] data = subLocImage.getData();
            
            if (data == null)
                return false;
            if (isCancelled())
                return false;
            
            switch (subLocImage.getType())
            {
            case SVG:
            {
                try
                {
                    // The bytes become a String using the platform default charset before parsing.
                    SVG svg = SVG.getFromString(new String(data));
                    picture = svg.getPicture();
                }
                catch (SVGParseException e)
                {
                    Logger.d(TAG, 1, Log.getStackTraceString(e));
                    Logger.d(TAG, 1, "Invalid or corrupted SVG image file!");
                    return false;
                }
                
                if (picture == null)
                {
                    Logger.d(TAG, 1, "Invalid or corrupted SVG image file!");
                    return false;
                }
                
                // The Picture's size serves as the image size for SVG, with mSampleSize staying 1.
                imageWidth  = picture.getWidth();
                imageHeight = picture.getHeight();
                
                if (imageWidth <= 0 || imageHeight<= 0)
                {
                    Logger.d(TAG, 1, "Invalid image size!");
                    return false;
                }
                
                break;
            }
                
            case JPG:
            case PNG:
            {
                try
                {
                    // Kept for DecoderTask, which reads regions of the full-resolution image
                    // later.
                    decoder = BitmapRegionDecoder.newInstance(data, 0, data.length, false);
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inPreferredConfig = Bitmap.Config.valueOf("RGB_565");
                    // A bounds-only pass reads the image size without allocating pixels.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeByteArray(data, 0, data.length, options);
                    imageWidth  = options.outWidth;
                    imageHeight = options.outHeight;
                    if (imageWidth <= 0 || imageHeight <= 0)
                    {
                        Logger.d(TAG, 1, "Invalid image size!");
                        return false;
                    }
                    
                    Logger.d(TAG, 2, "IMAGE: " + imageWidth + "x" + imageHeight);
                    
                    sampleSize = 1;
                    int sampledImageWidth  = imageWidth;
                    int sampledImageHeight = imageHeight;
                    
                    // The budget check counts pixels times density squared. Example: 4000x3000 at
                    // density 2 is 48,000,000, above 16,777,216, so the sample doubles to 2,
                    // giving 2000x1500 and 12,000,000, which fits.
                    while (sampledImageWidth * sampledImageHeight * displayDensity * displayDensity > maxBitmapSize)
                    {
                        // The decoder rounds other values down to a power of two.
                        sampleSize *= 2;
                        sampledImageWidth  = imageWidth / sampleSize;
                        sampledImageHeight = imageHeight / sampleSize;
                    }
                    
                    // Checking again before the full decode avoids the largest allocation when the
                    // load has already been replaced.
                    if (isCancelled())
                        return false;
                    
                    options.inPreferQualityOverSpeed = true;
                    options.inJustDecodeBounds = false;
                    options.inSampleSize = sampleSize;
                    options.inMutable = false;
                    // Same options as the bounds pass but now decoding pixels at the chosen
                    // sample, with RGB_565 preferred.
                    bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
                    
                    Logger.d(TAG, 2, "BITMAP " + sampledImageWidth + "x" + sampledImageHeight +
                        ", sampleSize=" + sampleSize + ", bytes=" + (bitmap.getByteCount() / 1024) + " KB");
                }
                catch (Throwable e)
                {
                    Logger.d(TAG, 1, Log.getStackTraceString(e));
                    Logger.d(TAG, 1, "Invalid or corrupted image file!");
                    return false;
                }
                
                break;
            }
            default:
                Logger.d(TAG, 1, "Image type is not supported!");
                return false;
            }
            
            return true;
        }
        
        /**
         * Cancellation does not notify the listener here; it frees what the task decoded.
         */
        @Override protected void onCancelled(Boolean result)
        {
            if (decoder != null) decoder.recycle();
            if (bitmap != null) bitmap.recycle();
            Logger.d(TAG, 2, "Loading sublocation: CANCELLED");
        }

        /**
         * Runs only for a load that was not cancelled; the task ownership of the decoder, bitmap
         * and picture passes to the view here.
         */
        @Override protected void onPostExecute(Boolean result)
        {
            mSubLocationLoaderTask = null;
            
            if (!result)
            {
                // A failed load clears everything, including the selected sublocation, so later
                // size or visibility changes do not retry it.
                clearState();

                Logger.d(TAG, 2, "Loading sublocation: FAILED");
                if (mListener != null)
                    mListener.onLoadFailed();

                return;
            }
            
            // A reload after a size change replaces the bitmaps and decoder of the previous load.
            clearBitmaps();
            mBitmapDecoder  = decoder;
            mSampleSize     = sampleSize;
            mImageWidth     = imageWidth;
            mImageHeight    = imageHeight;
            mBitmap         = bitmap;
            mPicture        = picture;
            
            // The base matrix is rebuilt from scratch below because the bitmap size may differ
            // from the previous load.
            mMatrix.reset();

            if (mViewWidth > 0 && mViewHeight > 0 && mImageWidth > 0 && mImageHeight > 0 && mMapWidth > 1.0f && mMapHeight > 1.0f)
            {
                Logger.d(TAG, 2, "Map   size: " + mMapWidth + " x " + mMapHeight);
                Logger.d(TAG, 2, "View  size: " + mViewWidth + " x " + mViewHeight);
                Logger.d(TAG, 2, "Image size: " + mImageWidth + " x " + mImageHeight);
                if (mBitmap != null) Logger.d(TAG, 2, "Bitmap size: " + mBitmap.getWidth() + " x " + mBitmap.getHeight() + ", sample size: " + mSampleSize);

                // Fits the map width at the minimum zoom: for 100 m and a 2000 px bitmap with
                // minimum 1, ratio is 0.05, so the scaled width is 100 px, one pixel per meter.
                mRatio   = mZoomFactorMin * mMapWidth / (mImageWidth / mSampleSize);
                // Starts with the image center at the view center, e.g. 2000 * 0.05 / 2 = 50.
                mCenterX = mImageWidth / mSampleSize * mRatio / 2.0f;
                mCenterY = mImageHeight / mSampleSize * mRatio / 2.0f;

                // An empty view-sized Picture backs the overlay; the runnable re-records it on
                // each update, and its non-null drawable is what enables touches, scrolling and
                // zooming.
                Picture temp = new Picture();
                temp.beginRecording(mViewWidth, mViewHeight);
                temp.endRecording();
                mPicDrawable = new PictureDrawable(temp);
                mPicImageView.setImageDrawable(mPicDrawable);
                // Keeps the overlay above the map views so it stays on top and receives touches.
                mPicImageView.bringToFront();
                
                if (mBitmap != null)
                {
                    mMapDrawable = new BitmapDrawable(getContext().getResources(), mBitmap);
                    
                    printMemory();
                    
                    if (mAdaptiveQualityMode)
                    {
                        // The detailed bitmap gets twice the base bitmap's bytes within the size
                        // bounds, shaped like the view. Example: a 2000x1500 bitmap at 2 bytes per
                        // pixel is 6,000,000 bytes, doubled to 12,000,000; a 1000x2000 view gives
                        // sqrt(6) = 2.449, so width 1225 and height 2449 at density 2.
                        long selectedBitmapSize  = mBitmap.getByteCount();
                        long selectedBitmapSize2 = Math.max(Math.min(selectedBitmapSize * 2, BITMAP_SIZE_MAX), BITMAP_SIZE_MIN);
                        float ratio = (float)(Math.sqrt((float) selectedBitmapSize2 / mViewWidth / mViewHeight));
                        int width  = Math.round(ratio * mViewWidth / mDisplayDensity);
                        int height = Math.round(ratio * mViewHeight / mDisplayDensity);

                        try
                        {
                            mBitmap2 = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

                            Logger.d(TAG, 2, "Creating detailed bitmap: " + width + "x" + height +
                                    ", bytes=" + (mBitmap2.getByteCount() / 1024) + " KB");

                            mMapDrawable2 = new BitmapDrawable(getContext().getResources(), mBitmap2);
                            mMapImageView2.setImageDrawable(mMapDrawable2);
                            mMapImageView2.setVisibility(View.VISIBLE);
                        }
                        catch (Throwable e)
                        {
                            Logger.d(TAG, 1, Log.getStackTraceString(e));
                            Logger.d(TAG, 2, "Failed to create bitmap2: " + width + "x" + height);
                            mMapImageView2.setVisibility(View.INVISIBLE);
                            mBitmap2 = null;
                        }
                        
                        printMemory();
                    }
                }
                else if (mPicture != null)
                {
                    mMapDrawable = new PictureDrawable(mPicture);
                }

                mMapImageView.setImageDrawable(mMapDrawable);
                mMapImageView.setScaleType(ImageView.ScaleType.MATRIX);
                // Moves the bitmap center to the view center, then scales by the ratio about that
                // center, matching mCenterX and mCenterY set above.
                mMatrix.postTranslate(mViewWidth / 2 - mImageWidth / mSampleSize / 2,
                        mViewHeight / 2 - mImageHeight / mSampleSize / 2);
                mMatrix.postScale(mRatio, mRatio, mViewWidth / 2, mViewHeight / 2);
                // The ratio now gives mZoomFactorMin, so this delta reapplies the stored zoom
                // factor, whether it was set before the load or kept from an earlier one.
                zoomBy(mZoomFactor / mZoomFactorMin, false);
                
                // Scrolls to the stored target point when it is valid; otherwise a zero scroll
                // still sets the target point to the center and reports it through onScroll.
                float offsetX = mTargetPoint.isValid() ? mCenterX - mImageWidth / mSampleSize * mRatio / mMapWidth * mTargetPoint.x : 0.0f;
                float offsetY = mTargetPoint.isValid() ? mCenterY - mImageHeight / mSampleSize * mRatio / mMapHeight * (mMapHeight - mTargetPoint.y) : 0.0f;
                scrollBy(offsetX, offsetY, false);

                Logger.d(TAG, 2, "Loading sublocation: FINISHED");
                if (mListener != null)
                    mListener.onLoadFinished();
                
                // Draws the first frame and, in adaptive mode, starts the first detail decode.
                requestUpdate();
            }
        }
    };
}
