/*
 * An OpenGL ES 2.0 surface that hosts the game renderer and turns touch MotionEvents into game
 * input calls. dumpEvent gathers x,y positions for pointer ids 0 to 3 into flat arrays and
 * classifies the event as press (0), drag (1) or release (2). It then queues AMTRoot.onInputEvent
 * on the GL thread through queueEvent, so the game receives input on its rendering thread.
 */
package com.evriren;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class MainView extends GLSurfaceView
{
	private MainViewRenderer mRenderer;
	
	public MainView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		setEGLContextClientVersion(2);
	    setEGLContextFactory(new ContextFactory());
	    // These flags check for GL errors after calls and log every GL call.
	    setDebugFlags(DEBUG_CHECK_GL_ERROR|DEBUG_LOG_GL_CALLS);
		
		mRenderer = new MainViewRenderer();
		setRenderer(mRenderer); 
	}
	
	//---------------------------------------------------------------
	// Input events
	
	public boolean dumpEvent(MotionEvent event)
	{
		// Slot pairs are indexed by pointer id; id 2 uses indices 4 and 5, and -1 marks an empty
		// slot. pointers holds only the current sample, while AllPointers also takes historical
		// samples.
		final float pointers [] = new float [] 
				{-1.0f, -1.0f, -1.0f, -1.0f, -1.0f, -1.0f, -1.0f, -1.0f};

		final float AllPointers [] = new float [] 
				{-1.0f, -1.0f, -1.0f, -1.0f, -1.0f, -1.0f, -1.0f, -1.0f};

		// Handle hist events
		int indexCount = event.getPointerCount();
		int histCount = event.getHistorySize();
		int i;
		int j;
		
		// Historical samples are written oldest first, so each slot ends up with the last batched
		// position, which the drag test below compares against.
		for (i = 0; i < histCount; i++)
		{
        	for (j = 0; j < indexCount; j++)
        	{
        		int pointerId = event.getPointerId(j);
        		
				// Ids 4 and above are dropped because the arrays hold exactly four pairs.
				if (pointerId >= 0 && pointerId < 4)
				{
					float tempX, tempY;
					tempX = event.getHistoricalX(j, i); 
					tempY = event.getHistoricalY(j, i);
					AllPointers[pointerId * 2 + 0] = tempX; 
					AllPointers[pointerId * 2 + 1] = tempY;
				}
        	}
		}

		int action = event.getActionMasked(); 
		int gameEventType = -1;
		
		boolean isDraged = false;
		
		if (action == MotionEvent.ACTION_MOVE)
		{
			indexCount = event.getPointerCount();
        	for (j = 0; j < indexCount; j++)
        	{
        		int pointerId = event.getPointerId(j);
        		
				if (pointerId >= 0 && pointerId < 4)
				{
					float tempX, tempY;
					
					tempX = event.getX(j);
					tempY = event.getY(j); 

					if (!isDraged)
					{
						// Positions are compared after truncation to int, so a move from 10.2 to
						// 10.8 is not a drag. With no history, the slot still holds -1, so any
						// on-screen position counts as moved.
						isDraged |= ((int)tempX != (int)AllPointers[pointerId * 2 + 0]) ||
								((int)tempY != (int)AllPointers[pointerId * 2 + 1]);
					}

					AllPointers[pointerId * 2 + 0] = tempX; 
					pointers[pointerId * 2 + 0] = tempX;

        			AllPointers[pointerId * 2 + 1] = tempY; 
        			pointers[pointerId * 2 + 1] = tempY;
				}
        	}
        	
        	if (isDraged) gameEventType = 1; 
		}
		else
		{
			// For non-move actions only the pointer that changed is recorded; the indexCount
			// variable is reused to hold its index.
			indexCount = event.getActionIndex();
        	int pointerId = event.getPointerId(indexCount);
        	
			if (pointerId >= 0 && pointerId < 4)
			{
				float tempX, tempY;
				
        		tempX = event.getX(indexCount);
        		AllPointers[pointerId * 2 + 0] = tempX; 
				pointers[pointerId * 2 + 0] = tempX;
                		
				tempY = event.getY(indexCount);
				AllPointers[pointerId * 2 + 1] = tempY; 
				pointers[pointerId * 2 + 1] = tempY;
			}
        	
            switch (action)
            {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_POINTER_DOWN:
                	gameEventType = 0;
                	break;
                	
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP:
                case MotionEvent.ACTION_CANCEL:
                	gameEventType = 2;
                	break;
            }
		}
		
		
		// Moves without a drag, and actions not listed above, send nothing. The event is still
		// reported as consumed.
		if (gameEventType >= 0)
		{
			// A final copy is needed for capture by the anonymous Runnable. Both arrays are fresh
			// per call, so the queued Runnable gets its own copies.
			final int gameEventTypeF = gameEventType;  
	   		queueEvent(new Runnable()
	   		{
				@Override
				public void run()
				{
					AMTRoot.onInputEvent(pointers, 4, AllPointers, 4, gameEventTypeF);
				}
			});
		}

		return true;
	}
	
}
