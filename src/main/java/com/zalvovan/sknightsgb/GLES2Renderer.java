/*
 * Runs on the GLSurfaceView render thread and feeds the game from it. Other threads queue touch
 * events and system messages through the Push methods. Each onDrawFrame flips the double-buffered
 * queues, dispatches everything queued since the last frame, then calls RenderGame with the
 * elapsed seconds. Producers append to the list at messageArrayIndex under a lock on Object.class,
 * and the render thread flips that index under the same lock. Touch handling and rendering stay
 * off until onSurfaceCreated has initialized the game, and stop once an event with action 112233
 * sets isEngineFinalized.
 */
package com.zalvovan.sknightsgb;

import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GLES2Renderer implements GLSurfaceView.Renderer 
{
	// Constants
	@SuppressWarnings("unused")
	private int						maxMultiTouch = 5;
	
	// MotionEvent
	private float					mPreviousX = 0, mPreviousY = 0;
	/**
	 * Last position per pointer slot for multi-pointer events, indexed by position in the event
	 * arrays rather than by pointer id, and sized to that event's pointer count.
	 */
	private float[]					mPreviousArrayX, mPreviousArrayY;
	
	// System Message
	private MainActivity			mainActivity = null;
	/**
	 * Makes the first RenderGame call receive an elapsed time of 0 rather than the time since
	 * construction.
	 */
	private boolean					firstRender = true;
	private int						width, height;
	private double					previousTimeMillis;
	private String					workingDirectory;
	/**
	 * Selects which of the two lists in each queue pair producers currently append to; onDrawFrame
	 * flips it between 0 and 1 each frame and drains the list it just left.
	 */
	private int						messageArrayIndex = 0;
	/**
	 * Set only by an event with action 112233; once true, touch handling, surface resizes and
	 * rendering are all skipped.
	 */
	private boolean					isEngineFinalized = false;
	/**
	 * Set once onSurfaceCreated has called InitializeGame; until then, queued touch events are
	 * drained and discarded while system messages are still dispatched.
	 */
	private boolean					isEngineInitialized = false;
	
	// Stop Frametime
	public boolean					stopFrameTime = false;
	
	public  class MySystemMessage
	{
		String						msg;
		String						key;
		String						value;
	}
	
	public class MySystemMessageManyValue
	{
		String						msg;
		String						key;
		ArrayList<String> value;
	}
	
	/**
	 * One queued pointer snapshot made of parallel arrays with one entry per pointer, held by
	 * reference to the caller's arrays.
	 */
	public class MyMotionEvent
	{
		public int[]				action;
		public float[]				x, y;
		public int[]				pointerId;
	}
	
	/**
	 * Each of these three queues gets exactly two lists in the constructor: one filled by
	 * producers and one drained by onDrawFrame.
	 */
	ArrayList<ArrayList<MyMotionEvent>> motionEventArray = new ArrayList<ArrayList<MyMotionEvent>>();
	ArrayList<ArrayList<MySystemMessage>> systemMessageArray;
	ArrayList<ArrayList<MySystemMessageManyValue>> systemMessageManyValueArray;
	
	/**
	 * width, height and workingDirectory are kept only for the InitializeGame call made on the
	 * first onSurfaceCreated.
	 */
	GLES2Renderer(MainActivity mainActivity, int width, int height, String workingDirectory) 
	{
		motionEventArray.add(new ArrayList<MyMotionEvent>());
		motionEventArray.add(new ArrayList<MyMotionEvent>());
		
		systemMessageArray = new ArrayList<ArrayList<MySystemMessage>>();
		systemMessageArray.add(new ArrayList<MySystemMessage>());
		systemMessageArray.add(new ArrayList<MySystemMessage>());
		
		systemMessageManyValueArray = new ArrayList<ArrayList<MySystemMessageManyValue>>();
		systemMessageManyValueArray.add(new ArrayList<MySystemMessageManyValue>());
		systemMessageManyValueArray.add(new ArrayList<MySystemMessageManyValue>());
		
		this.mainActivity = mainActivity;
		this.width = width;
		this.height = height;
		this.workingDirectory = workingDirectory;
		
		previousTimeMillis = System.currentTimeMillis();
		firstRender = true;
		
		isEngineFinalized = false;
		isEngineInitialized = false;
	}
	
	public boolean IsGameFinalized()
	{
		return isEngineFinalized;
	}
	
	public boolean IsGameInitialized()
	{
		return isEngineInitialized;
	}
	
	public void PushMotionEvent(int[] action, float[]x, float[] y, int[] pointerId)
	{
		// Uses the same monitor as the other Push methods and the index flip in onDrawFrame, so
		// reading the index and appending happen as one step relative to the flip.
		synchronized (Object.class) 
		{
			MyMotionEvent event = new MyMotionEvent();
			event.action = action;
			event.x = x;
			event.y = y;
			event.pointerId = pointerId;
			
			motionEventArray.get(messageArrayIndex).add(event);
		}
	}
	
	public void PushSystemMessage(String msg, String key, String value)
	{
		// Messages with a null or empty msg are dropped, and a null key or value becomes an empty
		// string, so the static handler never receives null for them.
		if(msg == null || msg.isEmpty())
			return;
			
		if(key == null)
			key = "";
		if(value == null)
			value = "";
				
		synchronized (Object.class) 
		{
			MySystemMessage message = new MySystemMessage();
			message.msg = msg;
			message.key = key;
			message.value = value;
			
			systemMessageArray.get(messageArrayIndex).add(message);
		}		
	}
	
	public void PushSystemMessageManyValue(String msg, String key, ArrayList<String> value)
	{
		// Only msg and key are checked here; a null value list is queued as it is.
		if(msg == null || msg.isEmpty())
			return;
			
		if(key == null)
			key = "";
				
		synchronized (Object.class) 
		{
			MySystemMessageManyValue message = new MySystemMessageManyValue();
			message.msg = msg;
			message.key = key;
			message.value = value;
			
			systemMessageManyValueArray.get(messageArrayIndex).add(message);
		}		
	}
		
    /**
     * Called only from onDrawFrame on the render thread, so the previous-position fields need no
     * locking. A single-pointer event reports its delta through OnTouchEvent, while several
     * pointers are handled slot by slot and reported together through OnTouchEvent2.
     */
    private void onTouchEvent( MyMotionEvent event )
    {
    	if( isEngineFinalized || !isEngineInitialized )
    		return;
    	
    	if( event == null )
    		return;
    	
    	int event_count = event.action.length;
    	
    	if( event_count == 1 )
    	{
    		float x = event.x[0];
    		float y = event.y[0];
    		int action = event.action[0];
    		
    		switch (action)
            {
            // ACTION_DOWN falls through to the move branch after resetting the previous position,
            // so a press reports a zero delta. For example, a touch at (100, 200) sends (0, 0),
            // and a following move to (110, 195) sends (10, -5).
            case MotionEvent.ACTION_DOWN:
	            // save last touch position
	            mPreviousX = x;
	            mPreviousY = y;
            case MotionEvent.ACTION_MOVE:
            default:
            	mainActivity.OnTouchEvent(action, x, y, x - mPreviousX, y - mPreviousY);	
            	// save last touch position
	            mPreviousX = x;
	            mPreviousY = y;
            	
            	break;

            // A cancel is forwarded as ACTION_UP so the game sees the gesture end.
            case MotionEvent.ACTION_CANCEL:
            	mainActivity.OnTouchEvent( MotionEvent.ACTION_UP, x, y, x - mPreviousX, y - mPreviousY);
            	// save last touch position
	            mPreviousX = x;
	            mPreviousY = y;
            	break;

            // Once this runs, the rest of this frame's queued events return early and onDrawFrame
            // skips RenderGame.
            case 112233: // 강제 위임값 (게임 종료) - 화면 클릭없이 현재 스레드에서 → 렌더스레드로 종료 작업 전달
            	isEngineFinalized = true;
            	break;
            }
    	}
    	else if( event_count > 1 )
    	{
    		float[] deltaX, deltaY;
    		deltaX = new float[event_count];
    		deltaY = new float[event_count];
    		
    		// Reallocated whenever the pointer count differs from the last multi-pointer event.
    		if( mPreviousArrayX == null || mPreviousArrayX.length != event_count )
    		{
    		mPreviousArrayX = new float[event_count];
    		mPreviousArrayY = new float[event_count];
    		}
    		
    		for(int i = 0; i < event.action.length; i++ )
    		{
		        int action = event.action[i];
		        
		        switch (action)
		        {
		        // Same fall-through as the single-pointer case, so a newly pressed slot reports a
		        // zero delta.
		        case MotionEvent.ACTION_DOWN:
		        	// save last touch position
		            mPreviousArrayX[i] = event.x[i];
		            mPreviousArrayY[i] = event.y[i];

		        case MotionEvent.ACTION_MOVE:
		        default:
		        	deltaX[i] = event.x[i] - mPreviousArrayX[i];
		            deltaY[i] = event.y[i] - mPreviousArrayY[i];
		            // save last touch position
		            mPreviousArrayX[i] = event.x[i];
		            mPreviousArrayY[i] = event.y[i];
		        	break;

		        case MotionEvent.ACTION_CANCEL:
		            deltaX[i] = event.x[i] - mPreviousArrayX[i];
		            deltaY[i] = event.y[i] - mPreviousArrayY[i];
		            // save last touch position
		            mPreviousArrayX[i] = event.x[i];
		            mPreviousArrayY[i] = event.y[i];
		        	
		            // Rewrites the caller's action array in place, so OnTouchEvent2 receives
		            // ACTION_UP for a cancelled slot.
		            event.action[i] = MotionEvent.ACTION_UP;
		        	break;

	            case 112233: // 강제 위임값 (게임 종료) - 화면 클릭없이 현재 스레드에서 → 렌더스레드로 종료 작업 전달
	            	isEngineFinalized = true;
	            	// Returns without calling OnTouchEvent2, so none of this event's pointers
	            	// reach the game.
	            	return;
		        }
    		}
    		mainActivity.OnTouchEvent2(event.pointerId, event.action, event.x, event.y, deltaX, deltaY);
    	}
    }

    @Override
    public void onDrawFrame(GL10 gl)
    {
    	int renderMessageArrayIndex;
    	// Flip under the producers' lock. With index 0, this frame drains list 0 while later
    	// pushes go to list 1, and the next frame drains list 1. Draining happens outside the lock
    	// because producers no longer append to the drained list.
    	synchronized (Object.class)
    	{
    	renderMessageArrayIndex = messageArrayIndex;
    	if( messageArrayIndex == 0 )
    		messageArrayIndex = 1;
    	else
    		messageArrayIndex = 0;
    	}
    	
    	ArrayList<MySystemMessage> renderSystemMessageArray = systemMessageArray.get(renderMessageArrayIndex);
    	ArrayList<MySystemMessageManyValue> renderSystemMessageManyValueArray = systemMessageManyValueArray.get(renderMessageArrayIndex);
    	ArrayList<MyMotionEvent> renderMotionEventArray = motionEventArray.get(renderMessageArrayIndex);
    	
    	// 누적되어있던 System Message 모두 처리하기
    	if(renderSystemMessageArray != null)
		{
	    	// System messages are dispatched even before initialization or after finalization;
	    	// only touches and rendering are gated on those flags.
	    	for(int i = 0; i < renderSystemMessageArray.size(); ++i)
	    	{
	    		MySystemMessage message = renderSystemMessageArray.get(i);
	    		if(message == null)
	    			continue;
	    		
	    		MainActivity.OnGameSystemMessageStatic(message.msg, message.key, message.value);	    		
	    	}
	    	renderSystemMessageArray.clear();
		}
    	
    	if(renderSystemMessageManyValueArray != null)
		{
	    	for(int i = 0; i < renderSystemMessageManyValueArray.size(); ++i)
	    	{
	    		MySystemMessageManyValue message = renderSystemMessageManyValueArray.get(i);
	    		if(message == null)
	    			continue;
	    		
	    		MainActivity.OnGameSystemMessageManyValueStatic(message.msg, message.key, message.value);	    		
	    	}
	    	renderSystemMessageManyValueArray.clear();
		}
    	
    	// 누적되어있던 Touch Event 모두 처리하기
    	if(renderMotionEventArray != null)
		{
    		for(int i = 0; i < renderMotionEventArray.size(); ++i)
    		{
    			MyMotionEvent motionEvent = renderMotionEventArray.get(i);
    			if(motionEvent == null)
    				continue;
    			onTouchEvent(motionEvent);
    		}
    		
    		renderMotionEventArray.clear();
		}
    	
    	
    	if( isEngineFinalized || !isEngineInitialized )
    		return;
    	
    	double currentTimeMillis = System.currentTimeMillis();
    	
		// 최초의 렌더링이면 렌더링 시간을 0 으로 만들기 위해 현재 타임을 previousTimeMillis 에 저장
    	if(firstRender)
		{
    		firstRender = false;
    		previousTimeMillis = currentTimeMillis;
		}
    	// Elapsed seconds since the previous frame; for example, timestamps of 1000 ms and then
    	// 1016 ms give 0.016.
    	mainActivity.RenderGame( stopFrameTime ? 0 : (currentTimeMillis - previousTimeMillis) / 1000.0 );
		previousTimeMillis = currentTimeMillis;
    }

    /**
     * OpenGLSurface 의 크기가 바뀌었을 때 호출된다. 따라서 게임내에서 이 메소드와 대응되는 처리를 해야한다.
     */
    @Override 
    public void onSurfaceChanged(GL10 gl, int width, int height) 
    {
    	if( isEngineFinalized || !isEngineInitialized )
    		return; 
    	
    	// The game always receives the longer side as width, so a 720x1280 portrait surface is
    	// reported as 1280x720.
    	if( width < height )
    	{
    		int temp = width;
    		width = height;
    		height = temp;
    	}
    	
    	mainActivity.OnGameScreenResize(width, height);
    }

    /**
     * GLSurfaceView 가 초기화 될때 호출된다. EGL Context 가 lost 되는 경우
     * 다시 이 메소드가 호출된다. EGL Context가 lost 되는 경우 다시 작성해주어야한다.
     */
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) 
    {
    	// 어느 그래픽 칩셋을 사용하는지 알아낸다.
    	String vendor = gl.glGetString(GL10.GL_VENDOR);
    	// Multisampling is turned off for the two vendor/renderer combinations matched below.
    	// renderer is null-checked separately because only the second test reads it.
    	String renderer = gl.glGetString(GL10.GL_RENDERER);
        
	    if(vendor != null)
		{			
			// PowerVR 칩셋에서는 MultiSampling 을 끈다.
	    	if( vendor.equals("Imagination Technologies") )
	    		MainActivity.SetMultiSampling( 0 );
	    	
	    	// Broadcom VideoCore IV HW 에서는 MultiSampling 을 끈다.
	    	if(renderer != null && vendor.equals("Broadcom") && renderer.equals("VideoCore IV HW") )
	    		MainActivity.SetMultiSampling(0);
		}
	    
    	// The first creation initializes the game with the constructor's size and working
    	// directory. Later creations, such as after the EGL context is lost, only tell the game to
    	// rebuild its GL state.
    	if( isEngineInitialized )
    	{
    		mainActivity.OnGameGLContextRecreated();
    	}
    	else
    	{
    		mainActivity.InitializeGame(width, height, workingDirectory);
    		mainActivity.initializeExternalStorage();
    		// Set after InitializeGame returns, so touch events queued before this point are
    		// discarded and rendering starts only once the game exists.
    		isEngineInitialized = true;
    	}
    }
	
	/**
	 * onPause and handleOnPause call the same native function, as do onResume and handleOnResume.
	 */
	public void onPause() 
	{
		nativeOnPause();
	}
	
	public void onResume() 
	{
		nativeOnResume();
	}
	
	public void handleOnPause() 
	{
		nativeOnPause();
	}
	
	public void handleOnResume() 
	{
		nativeOnResume();
	}
	
	public void handleInsertText(String text)
	{
		nativeInsertText(text);
    }
	
	public void handleDeleteBackward()
	{
		nativeDeleteBackward();
    }

	public String getContentText()
	{
		return nativeGetContentText();
	}
	
	// ----------------------------------------------------------------------------------------------------------
	// Native Method
	// ----------------------------------------------------------------------------------------------------------
	private static native void 	nativeOnPause();
	private static native void 	nativeOnResume();
	private static native void 	nativeInsertText(String text);
	private static native void 	nativeDeleteBackward();
	private static native String nativeGetContentText();
}
