/*
 * DrawerLayout whose onMeasure lets a drawer grow to the full width less MIN_DRAWER_MARGIN pixels
 * and its margins, while content children fill the layout exactly. It keeps the base checks: exact
 * measure specs, at most one drawer per horizontal edge, and a valid gravity on each child.
 * Exceptions from the base onTouchEvent are caught and logged. Over the left-menu strip, a touch
 * is intercepted only when the base layout would intercept it and the gesture detector reports a
 * mostly horizontal scroll, so vertical scrolling stays with the menu.
 */
package net.zalsarix.util;

import android.content.Context;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;

import net.zalsarix.awo.R;

public class FullDrawerLayout extends DrawerLayout
{
    /* CONFIG ********************************************************************** */
    private static final String TAG =                "FullDrawerLayout";    
    /**
     * Raw pixels, not dp: e.g. an exact width of 1080 with MATCH_PARENT and zero margins gives a
     * drawer 1070 px wide.
     */
    private static final int    MIN_DRAWER_MARGIN =  10;
    
    /* CONSTRUCTOR **************************************************************** */
    
    public FullDrawerLayout( Context context )
    {
        super(context);
        gestureDetector = new GestureDetector( context, new YScrollDetector() );
    }
    
    public FullDrawerLayout( Context context, AttributeSet attrs )
    {
        super( context, attrs );
        // Each constructor creates gestureDetector, which onInterceptTouchEvent needs for touches
        // over the left menu.
        gestureDetector = new GestureDetector( context, new YScrollDetector() );
    }
    
    public FullDrawerLayout( Context context, AttributeSet attrs, int defStyle )
    {
        super( context, attrs, defStyle );
        gestureDetector = new GestureDetector( context, new YScrollDetector() );
    }

    
    
    @Override
    protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec )
    {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
            
        // Both dimensions must be EXACTLY, e.g. a match_parent layout; wrap_content fails here.
        if (widthMode != MeasureSpec.EXACTLY || heightMode != MeasureSpec.EXACTLY)
        {
            throw new IllegalArgumentException(
                "DrawerLayout must be measured with MeasureSpec.EXACTLY.");
        }
            
        setMeasuredDimension(widthSize, heightSize);
        // Bitmask of edges already holding a drawer; a second LEFT drawer trips the check below.
        int foundDrawers = 0;
        final int childCount = getChildCount();
        for ( int i = 0; i < childCount; i++ )
        {
            final View child = getChildAt( i );
            if ( child.getVisibility() == GONE )
            {
                continue;
            }
            final DrawerLayout.LayoutParams lp = (DrawerLayout.LayoutParams) child.getLayoutParams();
            if ( isContentView( child ) )
            {
                // Content views get measured at exactly the layout's size.
                final int contentWidthSpec =
                    MeasureSpec.makeMeasureSpec( widthSize - lp.leftMargin - lp.rightMargin,
                        MeasureSpec.EXACTLY);
                // E.g. heightSize 1920 with top margin 0 and bottom margin 100 gives an exact
                // content height of 1820.
                final int contentHeightSpec =
                    MeasureSpec.makeMeasureSpec( heightSize - lp.topMargin - lp.bottomMargin,
                        MeasureSpec.EXACTLY);
                child.measure(contentWidthSpec, contentHeightSpec);
            }
            else if ( isDrawerView( child ) )
            {
                // Masking keeps vertical gravity bits out of the duplicate-edge test.
                final int childGravity =
                    getDrawerViewGravity( child ) & Gravity.HORIZONTAL_GRAVITY_MASK;
                if ( ( foundDrawers & childGravity ) != 0 )
                {
                    throw new IllegalStateException("Child drawer has absolute gravity " +
                        gravityToString( childGravity ) + " but this already has a " +
                        "drawer view along that edge");
                }
                foundDrawers |= childGravity;
                
                // getChildMeasureSpec subtracts the given padding from the parent size, so only
                // the margins and the small fixed gap limit the drawer's width.
                final int drawerWidthSpec = getChildMeasureSpec( widthMeasureSpec,
                    lp.leftMargin + MIN_DRAWER_MARGIN + lp.rightMargin,
                    lp.width );
                    
                final int drawerHeightSpec = getChildMeasureSpec( heightMeasureSpec,
                    lp.topMargin + lp.bottomMargin,
                    lp.height );
                    
                child.measure( drawerWidthSpec, drawerHeightSpec );
            }
            else
            {
                // A child that is neither content nor drawer, e.g. one with only vertical gravity,
                // stops measuring entirely.
                throw new IllegalStateException("Child " + child + " at index " + i +
                    " does not have a valid layout_gravity - must be Gravity.LEFT, " +
                    "Gravity.RIGHT or Gravity.NO_GRAVITY");
            }
        }
    }
    
    
    
    /**
     * Only NO_GRAVITY counts as content; any other gravity is tested as a drawer.
     */
    boolean isContentView( View v )
    {
        return ( ( ( DrawerLayout.LayoutParams ) v.getLayoutParams() ).gravity == Gravity.NO_GRAVITY );
    }

    boolean isDrawerView( View v )
    {
        final int gravity =
            ( ( DrawerLayout.LayoutParams ) v.getLayoutParams() ).gravity;
        // Resolves START and END by the child's layout direction, so START counts as RIGHT in
        // right-to-left layouts.
        final int absGravity = GravityCompat.getAbsoluteGravity
            (
            gravity, 
            ViewCompat.getLayoutDirection( v )
            );
        
        return ( absGravity & ( Gravity.LEFT | Gravity.RIGHT ) ) != 0;
    }
    
    int getDrawerViewGravity( View drawerView )
    {
        final int gravity =
            ( ( DrawerLayout.LayoutParams ) drawerView.getLayoutParams() ).gravity;
        return GravityCompat.getAbsoluteGravity
            (
            gravity,
            ViewCompat.getLayoutDirection( drawerView )
            );
    }    
    
    
    /**
     * Used only in the duplicate-drawer message; values with neither LEFT nor RIGHT set are shown
     * as hex text.
     */
    static String gravityToString( int gravity )
    {
        if ( ( gravity & Gravity.LEFT ) == Gravity.LEFT )
        {
            return "LEFT";
        }
        if ( ( gravity & Gravity.RIGHT ) == Gravity.RIGHT )
        {
            return "RIGHT";
        }
        return Integer.toHexString( gravity );
    }    
    
    
    
    // inner class to check for Y scrolling and dont propagate to parent
    class YScrollDetector extends GestureDetector.SimpleOnGestureListener
    {
        @Override
        public boolean onScroll( MotionEvent e1, MotionEvent e2, float distanceX, float distanceY )
        {
            // True when horizontal movement dominates, e.g. distanceX 12 and distanceY 4 gives
            // true, distanceX 3 and distanceY 9 gives false.
            return Math.abs( distanceY ) < Math.abs( distanceX );
        }
    }
    
    private GestureDetector gestureDetector;
    
    @Override
    public boolean onTouchEvent( MotionEvent event )
    {
        // A Throwable from the base handler is printed and the event is reported as unhandled
        // instead of crashing.
        boolean result = false;
        try
        {
            result = super.onTouchEvent( event );
        }
        catch ( Throwable e )
        {
            e.printStackTrace();
        }
        
        return result;
    }
    
    @Override
    public boolean onInterceptTouchEvent( MotionEvent event )
    {
        // above left menu => intercept
        if ( event.getX() < getResources().getDimensionPixelSize( R.dimen.left_menu_width ) )
        {
            // The ternary feeds the detector only when the base would intercept, and its result
            // then decides; SimpleOnGestureListener answers false for down, so only a horizontal
            // scroll gives true.
            return super.onInterceptTouchEvent( event ) ? gestureDetector.onTouchEvent( event ) : false;
        }
        else
        {
            // Outside the menu strip the base layout alone decides.
            return super.onInterceptTouchEvent( event );
        }
    }
    
}
