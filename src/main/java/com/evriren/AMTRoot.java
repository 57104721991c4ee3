/*
 * Bridges a native game engine and the Android app: native code calls these static methods to
 * render text into bitmaps, show dialogs, start network, purchase, ad, social, notification and
 * analytics work, and read device facts, while the native methods declared at the end carry
 * results back. Every bridge call goes through the static activity reference that the constructor
 * stores and onDestroy clears, so most methods do nothing or return false or an empty value until
 * an AMTRoot exists. Work that touches views or platform services is posted to the UI thread with
 * runOnUiThread, and the posted runnables check the activity again because it may be cleared
 * before they run. Integer callback addresses are never interpreted here; they are passed through
 * unchanged. Text rendering keeps its paint, line table and bitmap in static fields, so renderText
 * calls must not overlap.
 */
package com.evriren;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextPaint;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.util.Hashtable;
import java.util.Locale;
import java.util.TimeZone;

public class AMTRoot
{	
	/**
	 * Storing the activity in a static field is what enables all the static bridge methods; a
	 * second instance replaces the reference held by the first.
	 */
	public AMTRoot (AMTActivity activity)
	{
		AMTRoot.msActivity = activity;
	}
	
	/**
	 * Clears the shared state so later bridge calls see no activity and return early; the cached
	 * text bitmap is recycled and the font table dropped, so initFonts must run again before fonts
	 * can be looked up.
	 */
	public void onDestroy()
	{
		GSRequest.shutdown();
		AMTRoot.msActivity = null;
		AMTRoot.msFonts = null;
		if (msTextBitmap != null)
		{
			msTextBitmap.recycle();
		}
		msTextBitmap = null;
	}
	
	/**
	 * Builds the font table from every file in the assets "fonts" folder, keyed by the file name
	 * without its extension, so "Title.ttf" is found as "Title". Any exception, including a name
	 * without a dot (lastIndexOf gives -1 and substring throws), is logged and ends the loop,
	 * keeping the fonts already added.
	 */
	public static void initFonts (AssetManager amgr)
	{		
		try
		{
			String fileNames[] = amgr.list("fonts");
			msFonts = new Hashtable<String, Typeface>(fileNames.length);
			for (int i = 0; i < fileNames.length; ++i)
			{
				String fileName = fileNames[i];
				Typeface font = Typeface.createFromAsset(amgr, "fonts/" + fileName);
				String fontName = fileName.substring(0, fileName.lastIndexOf('.'));
				msFonts.put(fontName, font);				
			}
		}
		catch (Exception e)
		{			
			AMTActivity.log("AMTRoot", "initFonts failed: " + e.getMessage());
		}
	}
	
	/**
	 * Lays out text into lines no wider than textMaxW, shrinking the font one point at a time from
	 * fontSize until the total height fits, then draws it into the shared bitmap and hands that to
	 * onRenderTextComplete. Returns false when there is no activity, the text is empty, or layout
	 * fails; the bitmap is sized up to powers of two while the reported width and height are the
	 * text's own.
	 */
	public static boolean renderText (byte[] _text, boolean isWideChar, int textMaxW, String fontName, int fontSize, int fontColor, int underLineH, int maxH, boolean alignCenter, boolean use16bit, boolean truncateWithEllipsis)
	{
		if (msActivity == null)
			return false;
		Typeface font = msFonts.get(fontName);
		
		// msTextPaint is shared by every call. When the font name is unknown, the previous call's
		// typeface stays.
		if (font != null)
		{
			msTextPaint.setTypeface(font);
		}
		msTextPaint.setAntiAlias(true);
		msTextPaint.setSubpixelText(true);
		// Only the low 24 bits of fontColor are used and alpha is always 0xFF, so 0x80FF0000 draws
		// opaque red.
		msTextPaint.setARGB(0xFF, (fontColor >> 16) & 0xFF, (fontColor >> 8) & 0xFF, fontColor & 0xFF);		
		msTextPaint.setUnderlineText(underLineH > 0);
		
		// Wide text arrives as UTF-32 little-endian bytes, everything else as UTF-8.
		String text = new String (_text, isWideChar ? msUTF32Charset : msUTF8Charset);
		
		// check all sizes
		int textW = 0;
		int textH = 0;
		int linesCount = 0;
		float lineH = 0;
		
		{
			int startFontSize = fontSize;
			// A maxH of zero or less means no caller limit, but the height search is still capped
			// at 1024 pixels.
			int maxTextH = maxH > 0 ? maxH : 1024;
			// One width per char, refilled by getTextWidths for each size tried.
			float[] charWidths = new float[text.length()];
			
			// Try all possible font sizes from current to minimum (1).
			if (text.length() > 0)
			{
				fontSize = startFontSize;
				// Each pass lays out at the current size and then decrements fontSize, so after
				// the loop fontSize is one below the last size used. The search stops once the
				// height fits, a truncation succeeds, a failure sets fontSize to -1, or size 1 has
				// been tried.
				do
				{
					textW = 0;
					linesCount = 0;
				
					msTextPaint.setTextSize(fontSize);
					--fontSize;
					// This line height is used both for the total height and for the spacing of
					// each baseline when drawing.
					lineH = msTextPaint.getFontSpacing();
												
					int textMaxLength = msTextPaint.getTextWidths(text, charWidths);
					
					int nextLineStartIndex = 0;
					// Each pass of this loop produces one line entry; nextLineStartIndex moves to
					// the exclusive end of the line just measured, so every char is consumed once.
					while (nextLineStartIndex < textMaxLength)
					{
						float currLineWidth = 0;
						int currLineEndIndex = nextLineStartIndex;
						// possibleSpaceSplitIndex is the index just after the last space seen on
						// this line and possibleSpaceSplitWidth the width up to and including that
						// space; -1 means no space yet, so an overflow splits mid-word before the
						// char that overflowed.
						int possibleSpaceSplitIndex = -1;
						float possibleSpaceSplitWidth = 0;
						while (currLineEndIndex < textMaxLength)
						{
							//check line brake
							char currChar = text.charAt(currLineEndIndex);
							if (currChar == '\n')
							{
								currLineEndIndex += 1;  // include brake
								break;
							}
							float newWidth = currLineWidth + charWidths[currLineEndIndex];
							// With textMaxW 100, letters 30 wide and a space 10 wide, "ab cd" runs
							// a 30, b 60, space 70 (split index 3), c 100 which still fits, then d
							// 130 overflows, so the line falls back to index 3 with width 70.
							if (newWidth > textMaxW)
							{
								// line brake happens
								if (possibleSpaceSplitIndex >= 0)	// had at least 1 space
								{
									// Falling back to the last space keeps whole words together;
									// the loop below then swallows further spaces and at most one
									// newline so the next line does not begin with them, adding
									// space widths that the trimming step later takes off.
									currLineEndIndex = possibleSpaceSplitIndex;
									currLineWidth = possibleSpaceSplitWidth;
									
									// eat all spaces or line brake
									while (currLineEndIndex < textMaxLength)
									{
										char endSplitChar = text.charAt(currLineEndIndex);
										if (endSplitChar == '\n')
										{
											currLineEndIndex += 1;  // include brake
											break;
										}
										else if (endSplitChar == ' ')
										{
											currLineWidth += charWidths[currLineEndIndex];
											++currLineEndIndex;
										}
										else
										{
											break;
										}
									}
									break;
								}
								break;
							}
							
							currLineWidth = newWidth;
							if (currChar == ' ')
							{
								possibleSpaceSplitIndex = currLineEndIndex + 1;
								possibleSpaceSplitWidth = currLineWidth;
							}
							++currLineEndIndex;
						}
						
						// An empty line occurs only when the first char at the line start is wider
						// than textMaxW on its own; fontSize -1 ends the size search at once and
						// makes the call return false, so no smaller size is tried.
						if (currLineEndIndex == nextLineStartIndex)
						{
							// this means that single word in this font is more than maximum width
							fontSize = -1;
							break;
						}
						
						// The check runs before the entry is stored, so at most 128 lines fill
						// msLineInfos; text needing more fails immediately rather than trying
						// smaller sizes.
						if (linesCount >= MaxTextLinesCount)
						{
							// too many lines, give up
							Log.e("text", "Too many lines in text");
							fontSize = -1;
							break;							
						}
						
						// Do final calculate of line range and width, here currLineEndIndex is exclusive
						int startLineIndex = nextLineStartIndex;
						// Only the stored range is narrowed by the trimming below; the next line
						// still starts after every consumed space and newline.
						nextLineStartIndex = currLineEndIndex;
						
						// if aligning to center, eat all spaces at the beginning.
						if (alignCenter)
						{
							// Leading spaces are dropped only for centered text, where they would
							// shift the line off center; left-aligned lines keep their
							// indentation.
							while (startLineIndex < currLineEndIndex)
							{
								char currChar = text.charAt(startLineIndex);
								if (currChar != ' ')
									break;
								
								currLineWidth -= charWidths[startLineIndex];
								++startLineIndex;
							}
						}
						
						// remove all spaces and line brakes at line end
						while (startLineIndex < currLineEndIndex)
						{
							// Trailing spaces are removed together with their width so a line
							// measures by its visible chars; a newline only moves the index, since
							// its width was never summed. In the "ab cd" case the first line
							// becomes [0,2) with width 60 and the second is "cd" at 60.
							char currChar = text.charAt(currLineEndIndex - 1);
							if (currChar == ' ')
							{
								--currLineEndIndex;
								currLineWidth -= charWidths[currLineEndIndex];
								continue;
							}
							else if (currChar == '\n')
							{
								--currLineEndIndex;
								continue;
							}
							break;
						}
												
						// Each line takes three consecutive ints: start inclusive, end exclusive,
						// and width rounded up.
						msLineInfos[linesCount * 3] = startLineIndex;
						msLineInfos[linesCount * 3 + 1] = currLineEndIndex;
						msLineInfos[linesCount * 3 + 2] = (int)Math.ceil(currLineWidth);
						++linesCount;
						
						textW = Math.max(textW, msLineInfos[(linesCount - 1) * 3 + 2]);							
					}
					textH = (int)Math.ceil(linesCount * lineH);
					
					// Truncation keeps as many full lines as fit in maxTextH and cuts the last
					// kept line so that it plus "..." stays within textMaxW; with maxTextH 100 and
					// lineH 30, three lines are kept and the third is cut.
					if (truncateWithEllipsis && textH > maxTextH)
					{
						int possibleLineCount = (int)(maxTextH / lineH);
						if (possibleLineCount > 0)
						{
							// try to append ... on the last line.
							float newWidth = msTextPaint.measureText(EllipsisText);
							int lineInfoPtr = (possibleLineCount - 1) * 3;
							// Despite its name this starts at the kept last line's start index and
							// grows one char at a time while the chars so far plus the ellipsis
							// still fit, ending as the exclusive end of the shortened line.
							int lastLineEndIndex = msLineInfos[lineInfoPtr];
							int maxEndIndex = msLineInfos[lineInfoPtr + 1];
							
							// lastLineEndIndex ends up exclusive
							for (; lastLineEndIndex < maxEndIndex; ++lastLineEndIndex)
							{
								float currWidth = newWidth + charWidths[lastLineEndIndex];
								if (textMaxW < currWidth)
									break;
								newWidth = currWidth;
							}
							
							// This fails only when the ellipsis alone is wider than textMaxW; the
							// size search then goes on with the next smaller font.
							if (newWidth <= textMaxW)
							{
								msLineInfos[lineInfoPtr + 1] = lastLineEndIndex;
								msLineInfos[lineInfoPtr + 2] = (int)Math.ceil(newWidth);
								
								// Entries beyond the kept count stay in msLineInfos, but drawing
								// reads only the first linesCount entries.
								linesCount = possibleLineCount;
								textH = (int)Math.ceil(linesCount * lineH);
								
								textW = 0;
								for (int i = 0; i < possibleLineCount; ++i)
								{
									textW = Math.max(textW, msLineInfos[i * 3 + 2]);
								}
								
								// negative width marks the line that gets the ellipsis
								msLineInfos[lineInfoPtr + 2] = -msLineInfos[lineInfoPtr + 2];
								// Leaving the size loop here keeps the current font size, since a
								// successful truncation counts as fitting.
								break;
							}
						}
					}
				} while (textH > maxTextH && fontSize > 0);
			}
			
			// fontSize reaches -1 only through the two failure branches; a finished search ends at
			// 0 or above, so text still too tall at size 1 is drawn at its full height rather than
			// rejected.
			if (fontSize < 0)
			{
				textW = 0;
				textH = 0;
				Log.e ("text", "Couldn't render text");
			}
		}
		
		
		if (textW <= 0 || textH <= 0)
		{
			return false;
		}
		
		// Texture sides are rounded up to powers of two: a width of 300 gives log2 about 8.23,
		// ceil 9, so 512, while a height of exactly 64 stays 64.
		int textureW = (int)Math.pow(2.0, Math.ceil(Math.log(textW) / Math.log(2.0)));
		int textureH =(int)Math.pow(2.0, Math.ceil(Math.log(textH) / Math.log(2.0)));
		
		// The shared bitmap is reused when both sides match and otherwise recycled and replaced,
		// so the bitmap handed out by the previous call is overwritten or recycled here.
		if (msTextBitmap == null || msTextBitmap.getWidth() != textureW || msTextBitmap.getHeight() != textureH)
		{
			if (msTextBitmap != null)
			{
				msTextBitmap.recycle();
			}
			msTextBitmap = Bitmap.createBitmap(textureW, textureH, use16bit ? Bitmap.Config.ARGB_4444 : Bitmap.Config.ARGB_8888);
		}
		
		Canvas cv = new Canvas (msTextBitmap);
		// Clearing to transparent removes the previous text, since the bitmap may be reused.
		msTextBitmap.eraseColor(0x00000000);
		// ascent is negative, so its negation places the first baseline low enough for the tallest
		// glyphs to start at row 0; each following line sits lineH lower.
		float ascentSpacing = - msTextPaint.ascent();
		
		for (int i = 0; i < linesCount; ++i)
		{
			int startIndex = msLineInfos[i * 3];
			int endIndex = msLineInfos[i * 3 + 1];
			float width = msLineInfos[i * 3 + 2];
			
			// Negative width is the marker set by truncation; lines with an empty range are
			// skipped unless they carry the ellipsis.
			boolean withEllipsis = (width < 0);
			if (endIndex > startIndex || withEllipsis)
			{
				if (withEllipsis)
					width = -width;

				float offset = 0.0f;
				if (alignCenter)
				{
					// Centering is within textW, the widest line, not the texture width, so
					// centered text stays inside the reported area.
					offset = 0.5f * (textW - width);
				}
				float lineOffset = ascentSpacing + i * lineH;
				if (withEllipsis)
				{
					// The ellipsis line is built as a new string because "..." is not part of the
					// source text.
					String ellText = text.substring(startIndex, endIndex) + EllipsisText;
					cv.drawText(ellText, 0, ellText.length(), offset, lineOffset, msTextPaint);
				}
				else
				{
					cv.drawText(text, startIndex, endIndex, offset, lineOffset, msTextPaint);
				}
			}
		}
		
		// The width and height passed are the text extents; the bitmap itself may be larger, up to
		// the power-of-two sizes.
		onRenderTextComplete(msTextBitmap, textW, textH);
		
		return true;
	}
	
	/**
	 * Posts an alert to the UI thread; a closeCallback of 0 shows a plain OK button, any other
	 * value reports the close to onMessageBoxClosed on the game thread through the activity's
	 * runInGameThread. The activity is checked at each hop because onDestroy may clear it in
	 * between.
	 */
	public static void showMessageBox (final String title, final String message, final int closeCallback)
	{
		if (msActivity != null)
		{
			msActivity.runOnUiThread(new Runnable()
			{
				
				@Override
				public void run()
				{
					if (msActivity != null)
					{
						AlertDialog.Builder builder = new AlertDialog.Builder(msActivity);
						builder.setTitle(title);
						builder.setMessage(message);
						if (closeCallback == 0)
						{
							builder.setPositiveButton("OK", null);
						}
						else
						{
							builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
							{
								public void onClick (DialogInterface dialog, int which)
								{
									if (msActivity != null)
									{
										msActivity.runInGameThread(new Runnable()
										{
											public void run()
											{
												onMessageBoxClosed(closeCallback);
											
											}								
										});
									}
								}
							});
						}
						
						builder.show();
					}
				}			
			});
		}
	}
	
	/**
	 * Returns at once after posting; the DownloadTask is built and started on the UI thread with
	 * the given callback addresses, and nothing is posted without an activity. The two methods
	 * below follow the same pattern with RequestDataSizeTask and SendTask.
	 */
	public static void loadDataFromURLAsync (final String url, final int completeCallbackAddress, final int progressCallbackAddress, final int streamCallback, final String params)
	{
		if (msActivity != null)
		{
			msActivity.runOnUiThread(new Runnable()
			{				
				@Override
				public void run()
				{
					DownloadTask task = new DownloadTask(url, completeCallbackAddress, progressCallbackAddress, streamCallback, params);
					task.execute();
				}
			});
		}
	}
	

	public static void requestDataSizeFromURLAsync (final String url, final int completeCallbackAddress)
	{
		if (msActivity != null)
		{
			msActivity.runOnUiThread(new Runnable()
			{				
				@Override
				public void run()
				{
					RequestDataSizeTask task = new RequestDataSizeTask(url, completeCallbackAddress);
					task.execute();
				}
			});
		}
	}
	
	public static void sendDataAsync (final String url, final byte[] data, final int completeCallbackAddress)
	{
		if (msActivity != null)
		{
			msActivity.runOnUiThread(new Runnable()
			{				
				@Override
				public void run()
				{
					SendTask task = new SendTask(url, data, completeCallbackAddress);
					task.execute();
				}
			});
		}
	}
	
	/**
	 * With requestOnly the URL goes to a URLRequestTask started on the UI thread; otherwise an
	 * ACTION_VIEW intent is started straight away on the calling thread, letting the system pick a
	 * viewer.
	 */
	public static void openURL (final String url, boolean requestOnly)
	{
		if (msActivity != null)
		{
			if (requestOnly)
			{
				msActivity.runOnUiThread(new Runnable()
				{				
					@Override
					public void run()
					{
						URLRequestTask task = new URLRequestTask();
						task.execute(url);
					}
				});
			}
			else
			{
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				msActivity.startActivity(i);
			}
		}
	}
	
	/**
	 * Returns true once the chooser has been started, not when mail is sent; the message/rfc822
	 * type limits the chooser to apps that handle mail.
	 */
	public static boolean sendEmail (String address, String subject, String message)
	{
		boolean res = false;
	    if (msActivity != null)
		{
	    	Intent email = new Intent(Intent.ACTION_SEND);
		    email.setType("message/rfc822");

		    email.putExtra(Intent.EXTRA_EMAIL, new String[]{address });
		    email.putExtra(Intent.EXTRA_SUBJECT, subject);
		    email.putExtra(Intent.EXTRA_TEXT, message);
		    
		    msActivity.startActivity(Intent.createChooser(email, "Select email application."));
		    res = true;		    
		}	    
	    return res;
	}
	
	public static void onInitialLoadingComplete()
	{
		if (msActivity != null)
		{
			msActivity.onInitialLoadingComplete();
		}
	}
	
	public static void onInitialLoadingProgress(int percents)
	{
		if (msActivity != null)
		{
			msActivity.onInitialLoadingProgress(percents);
		}
	}
	
	/**
	 * Must run on the UI thread, which createTextField arranges; the field is added to the layout
	 * found through getRValue("id.myLayout") at the given margins with width w and wrapped height,
	 * and an unknown font name gives MyTextField a null typeface.
	 */
	public static void createTextFieldImpl (int x, int y, int w, int h, String fontName, int fontSize, int maxLen, String defStr, int textFieldColor, final int listener, int keyboardType, boolean alignCenter, boolean constranedBySize, boolean capitalize) {
		if(msActivity != null) {
			Typeface font = msFonts.get(fontName);			
			
			final MyTextField tv = new MyTextField(msActivity, font, fontSize, maxLen, defStr, textFieldColor, listener, keyboardType, alignCenter, constranedBySize, capitalize);
			
			RelativeLayout rootLayout = (RelativeLayout)msActivity.findViewById(msActivity.getRValue("id.myLayout"));
			final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(w, ViewGroup.LayoutParams.WRAP_CONTENT);
			layoutParams.leftMargin = x;
			layoutParams.topMargin = y;
			rootLayout.addView (tv, layoutParams);
			
			final ViewTreeObserver observer = tv.getViewTreeObserver();
		    observer.addOnGlobalLayoutListener (new ViewTreeObserver.OnGlobalLayoutListener() {				
				@Override
				public void onGlobalLayout() {
					// center the field vertically within the requested height
					int tvH = tv.getHeight();
					// After the first layout the field's real height is known, so the top margin
					// grows by half the spare height, for h 60 and a 40-pixel field by 10; the
					// listener removes itself so the shift is applied once.
					layoutParams.topMargin += (h - tvH) / 2;
					tv.setLayoutParams(layoutParams);
			        observer.removeGlobalOnLayoutListener (this);
				}
			});
		    
		    
		    // Obvious hack - emulate touching the textfield, so the keyboard get opened.
		    new Handler().postDelayed(new Runnable() {				
				@Override
				public void run() {
					// The Handler belongs to the UI thread this method runs on; after 200 ms a
					// synthetic down and up at the view's origin reach the field, then selectAll
					// selects its whole text.
					tv.dispatchTouchEvent (MotionEvent.obtain (SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
					tv.dispatchTouchEvent (MotionEvent.obtain (SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
					tv.selectAll();
				}
			}, 200);
		}
	}
	
	/**
	 * Returns false without an activity, otherwise whatever MyTextField.removeForced reports.
	 */
	public static boolean remvoeTextFieldForced() {
		if(msActivity == null) {
			return false;
		}
		return MyTextField.removeForced();
	}
	
	/**
	 * Returns true as soon as the creation is posted, before the field exists.
	 */
	public static boolean createTextField (final int x, final int y, final int w, final int h, final String fontName, final int fontSize, final int maxLen, final String defStr, final int textFieldColor, final int listener, final int keyboardType, final boolean alignCenter, final boolean constranedBySize, final boolean capitalize)
	{
		if (msActivity == null)
			return false;
		
		msActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				createTextFieldImpl (x, y, w, h, fontName, fontSize, maxLen, defStr, textFieldColor, listener, keyboardType, alignCenter, constranedBySize, capitalize);
			}
		});
		
		return true;
	}
	
	/**
	 * Caps msLineInfos and thus the number of lines renderText will lay out.
	 */
	private static final int MaxTextLinesCount = 128;	
	private static final String EllipsisText = "...";
	
	// three ints per line: start index, end index, width
	private static int[] msLineInfos = new int[MaxTextLinesCount * 3];
	/**
	 * One paint serves all renderText calls; typeface, size, color and underline stay set between
	 * calls.
	 */
	private static TextPaint msTextPaint = new TextPaint();
	private static Bitmap msTextBitmap = null;
	/**
	 * Null until initFonts runs and again after onDestroy.
	 */
	private static Hashtable<String, Typeface> msFonts = null;
	private static Charset msUTF8Charset = Charset.forName("UTF-8");
	private static Charset msUTF32Charset = Charset.forName("UTF-32LE");
	
	/**
	 * Set by the constructor and cleared by onDestroy; every bridge method that needs the app
	 * checks it.
	 */
	private static AMTActivity msActivity = null;
	
	/**
	 * Unlike the other purchase calls this one goes to getPurchaseCenter_old; true only means the
	 * request was posted.
	 */
	public static boolean startBuy (final String productToBuy, final int complete_callback, final int restore_complete_callback)
	{
		if(msActivity == null) {
			return false;
		}
		
		msActivity.runOnUiThread(new Runnable() {			
			@Override
			public void run()
			{
				if (msActivity != null)
				{
					msActivity.getPurchaseCenter_old().startBuy(productToBuy, complete_callback, restore_complete_callback);
				}
			}
		});
		return true;
	}
	
	/**
	 * Each purchase method below has this shape: false without an activity, otherwise post to the
	 * UI thread and return true before the purchase center is reached, with arguments passed
	 * unchanged.
	 */
	public static boolean purchaseRequestProductInfo (final String[] products, final int complete_callback)
	{
		if(msActivity == null) {
			return false;
		}
		
		msActivity.runOnUiThread(new Runnable() {			
			@Override
			public void run()
			{
				if (msActivity != null)
				{
					msActivity.getPurchaseCenter().requestProductInfo(products, complete_callback);
				}
			}
		});
		return true;
	}
	
	public static boolean purchaseStart(final String productIdentifier, final String orderIdentifier, final int completeCallbackAddress)
	{
		if (msActivity == null)
		{
			return false;
		}
		
		msActivity.runOnUiThread(new Runnable()
		{			
			@Override
			public void run()
			{
				if (msActivity != null)
				{
					msActivity.getPurchaseCenter().startPurchase (productIdentifier, orderIdentifier, completeCallbackAddress);
				}
			}
		});
		return true;		
	}
		
	public static boolean purchaseRestore (final int completeCallbackAddress)
	{
		if (msActivity == null)
		{
			return false;
		}
		
		msActivity.runOnUiThread(new Runnable()
		{			
			@Override
			public void run()
			{
				if (msActivity != null)
				{
					msActivity.getPurchaseCenter().restorePurchases (completeCallbackAddress);
				}
			}
		});
		return true;
	}
	
	public static boolean purchaseSubscribe (final String productIdentifier, final String orderIdentifier, final int completeCallbackAddress)
	{
		if (msActivity == null)
		{
			return false;
		}
		
		msActivity.runOnUiThread(new Runnable()
		{			
			@Override
			public void run()
			{
				if (msActivity != null)
				{
					msActivity.getPurchaseCenter().startSubscribe (productIdentifier, orderIdentifier, completeCallbackAddress);
				}
			}
		});
		return true;	
	}
	
	public static boolean purchaseCollectForgotten (final int completeCallbackAddress)
	{
		if (msActivity == null)
		{
			return false;
		}
		
		msActivity.runOnUiThread(new Runnable()
		{			
			@Override
			public void run()
			{
				if (msActivity != null)
				{
					msActivity.getPurchaseCenter().collectForgotten (completeCallbackAddress);
				}
			}
		});
		return true;	
	}
	
	/**
	 * The flag is forwarded to setSleepModeEnable on the UI thread.
	 */
	public static void deviceBGModeEnable(final boolean e) {
		if(msActivity != null) {
			msActivity.runOnUiThread(new Runnable() {				
				@Override
				public void run() {
					if (msActivity != null)
					{
						msActivity.setSleepModeEnable(e);
					}
				}
			});
		}
	}
	
	public static void nativeCrashed() {
		if (msActivity == null)
			return;
	}
		
	/**
	 * Returns 1 when the second entry of getAllNetworkInfo is connected or connecting, else 2 when
	 * the first one is, else 0, which also covers a missing activity or too few entries; the
	 * second entry is checked first, so it wins when both are up.
	 */
	public static int getNetType()
	{
		NetworkInfo.State mobileState = NetworkInfo.State.UNKNOWN;
		NetworkInfo.State wiFiState = NetworkInfo.State.UNKNOWN;
		
		if (msActivity != null)
		{
			ConnectivityManager connectivityMgr = (ConnectivityManager) msActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo[] info = connectivityMgr.getAllNetworkInfo();
	 		if (info != null)
			{
	 			if (info.length > 0)
	 			{
					mobileState = info[0].getState();
	 			}
				if (info.length > 1)
				{
					wiFiState = info[1].getState();
				}
			}
		}
		
		if (wiFiState == NetworkInfo.State.CONNECTED || wiFiState == NetworkInfo.State.CONNECTING)
		{
			return 1;
		}
		else if (mobileState == NetworkInfo.State.CONNECTED || mobileState == NetworkInfo.State.CONNECTING)
		{
			return 2;
		}
		return 0;
	}
	
	public static void exitApp()
	{
		if (msActivity != null)
		{
			msActivity.finish();
		}
	}
	
	/**
	 * Codes 0 to 5 pick the device model, a fixed OS tag, the OS release, the time zone id,
	 * language_country such as "en_US", and the package name; any other code, or an exception
	 * while reading the package name, gives an empty string. Parentheses become square brackets in
	 * every result.
	 */
	public static String getPlatformParam (int type)
	{
		String result = "";
		if (type == 0)
		{
			result = Build.MODEL;
		}
		else if (type == 1)
		{
			result = "androidOS";
		}
		else if (type == 2)
		{
			result = Build.VERSION.RELEASE;
		}
		else if (type == 3)
		{
			result = TimeZone.getDefault().getID();
		}
		else if (type == 4)
		{
			result = Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry();
		}
		else if (type == 5)
		{
			try {
				result = AMTActivity.get().getApplicationContext().getPackageName();
			} catch (Exception e) {				
			}
		}
		
		
		if (result != null)
		{
			result = result.replace('(', '[');
			result = result.replace(')', ']');
		}
		
		
		return result;
	}
	
	/**
	 * The ad calls post to the UI thread, do nothing without an activity, and hand service ids and
	 * callback addresses to the ad center unchanged.
	 */
	public static void prepareAd (final int[] serviceIds, final int completeCallbackAddress)
	{
		if (msActivity != null)
		{
			msActivity.runOnUiThread(new Runnable()
			{			
				@Override
				public void run()
				{
					if (msActivity != null)
					{
						msActivity.getAdCenter().prepareAd (serviceIds, completeCallbackAddress);
					}
				}
			});
		}
	}
	
	public static void showAd (final int defMoney, final int[] serviceIds, final int completeCallbackAddress)
	{
		if (msActivity != null)
		{
			msActivity.runOnUiThread(new Runnable()
			{			
				@Override
				public void run()
				{
					if (msActivity != null)
					{
						msActivity.getAdCenter().showAd (defMoney, serviceIds, completeCallbackAddress);
					}
				}
			});
		}
	}
	
	public static void showAdWithoutReward (final int completeCallbackAddress)
	{
		if (msActivity != null)
		{
			msActivity.runOnUiThread(new Runnable()
			{			
				@Override
				public void run()
				{
					if (msActivity != null)
					{
						msActivity.getAdCenter().showAdWithoutReward (completeCallbackAddress);
					}
				}
			});
		}
	}
	
	/**
	 * The GSRequest wrappers call GSRequest directly on the calling thread without checking for an
	 * activity; makeGSRequest passes null as its last argument.
	 */
	public static void initGSRequest (String appNameAndVersion, String os)
	{
		GSRequest.init(appNameAndVersion, os);
	}
	
	public static void setGSRequestCookie (String name, String cookie)
	{
		GSRequest.setCookie(name, cookie);
	}
	
	public static void makeGSRequest (String requestUrl, String postDataStr, int callbackAddress)
	{
		GSRequest.makeRequest(requestUrl, postDataStr, callbackAddress, null);
	}
	
	public static void cancelGSRequest (String requestUrl)
	{
		GSRequest.cancelRequest(requestUrl);
	}
	
	/**
	 * The three social calls post to the UI thread and hand their arguments to the activity's
	 * manager unchanged.
	 */
	public static void facebookAction (final int currentAction, final String parameter, final int callbackAddress)
	{
		if (msActivity != null)
		{
			msActivity.runOnUiThread(new Runnable()
			{			
				@Override
				public void run()
				{
					if (msActivity != null)
					{
						msActivity.getFacebookManager().doAction (currentAction, parameter, callbackAddress);
					}
				}
			});
		}
	}
	
	public static void facebookGetFriends (final int withGame, final int callbackAddress)
	{
		if (msActivity != null)
		{
			msActivity.runOnUiThread(new Runnable()
			{			
				@Override
				public void run()
				{
					if (msActivity != null)
					{
						msActivity.getFacebookManager().getFriends (withGame, callbackAddress);
					}
				}
			});
		}
	}
	
	public static void facebookInviteFriendsToGame (final String text, final String separatedIds, final int callbackAddress)
	{
		if (msActivity != null)
		{
			msActivity.runOnUiThread(new Runnable()
			{			
				@Override
				public void run()
				{
					if (msActivity != null)
					{
						msActivity.getFacebookManager().inviteFriendsToGame (text, separatedIds, callbackAddress);
					}
				}
			});
		}
	}	
	
	public static void setWaitDialogVisible (final boolean show)
	{
		if (msActivity != null)
		{
			msActivity.runOnUiThread(new Runnable()
			{			
				@Override
				public void run()
				{
					if (msActivity != null)
					{
						msActivity.setWaitDialogVisible (show);
					}
				}
			});
		}
	}
	
	public static String getLanguage()
	{
		return Locale.getDefault().getLanguage();
	}
	
	/**
	 * Both loading-context calls return false without an activity and otherwise report
	 * ContextFactory's result.
	 */
	public static boolean createContextForLoading()
	{
		if (msActivity == null)
			return false;
		
		return ContextFactory.createSharedContext();
	}
	
	public static boolean releaseContextForLoading()
	{
		if (msActivity == null)
			return false;
		
		return ContextFactory.releaseSharedContext();
	}
	
	/**
	 * Registration runs on the UI thread with the application context.
	 */
	public static void registerForPushNotification (final int callbackAddress)
	{
		if (msActivity != null)
		{
			msActivity.runOnUiThread(new Runnable()
			{			
				@Override
				public void run()
				{
					C2DMReceiver.register (msActivity.getApplicationContext(), callbackAddress);
				}
			});
		}
	}
	
	/**
	 * The message is decoded as UTF-32LE like wide text in renderText; the result is false without
	 * an activity, otherwise that of LocalNotification.schedule. The cancel calls below need no
	 * activity.
	 */
	public static boolean scheduleLocalNotification (byte[] message, byte[] additionalInfo, int firstTriggerAfterTime, int notificationTag, boolean soundOn, boolean vibrateOn)
	{
		if (msActivity == null)
		{
			return false;
		}
		String messageStr = new String(message, msUTF32Charset);	
		return LocalNotification.schedule (messageStr, firstTriggerAfterTime, notificationTag, soundOn, vibrateOn);
	}
	
	public static void cancelLocalNotification (int tag)
	{
		LocalNotification.cancel(tag);
	}
	
	public static void cancelAllLocalNotifications()
	{
		LocalNotification.cancelAll();
	}

	/**
	 * The setter and login go through the UI thread; the getters below run on the calling thread
	 * and return false or an empty string when the activity or its game-center object is missing.
	 */
	public static void gameCenterSetStatusChecker (final int callbackAddress)
	{
		if (msActivity != null)
		{
			msActivity.runOnUiThread(new Runnable()
			{			
				@Override
				public void run()
				{
					if (msActivity != null && msActivity.getGameCenter() != null)
					{
						msActivity.getGameCenter().setLoggedInStatusCallbackAddress(callbackAddress);
					}
				}
			});
		}
	}
	
	public static void gameCenterLogin()
	{
		if (msActivity != null)
		{
			msActivity.runOnUiThread(new Runnable()
			{			
				@Override
				public void run()
				{
					if (msActivity != null && msActivity.getGameCenter() != null)
					{
						msActivity.getGameCenter().login();
					}
				}
			});
		}
	}
	
	public static boolean gameCenterIsLoggedIn()
	{
		return msActivity != null && msActivity.getGameCenter() != null ? msActivity.getGameCenter().isLoggedIn() : false;
	}
	
	public static boolean gameCenterIsSupported()
	{
		return msActivity != null && msActivity.getGameCenter() != null ? msActivity.getGameCenter().isSupported() : false; 
	}
	
	public static String gameCenterGetPlayerName()
	{
		return msActivity != null && msActivity.getGameCenter() != null ? msActivity.getGameCenter().getPlayerName() : "";	
	}
		
	public static String gameCenterGetPlayerId()
	{
		return msActivity != null && msActivity.getGameCenter() != null ? msActivity.getGameCenter().getPlayerId() : "";
	}
	
	/**
	 * Also runs synchronously and returns whatever requestFriends reports.
	 */
	public static boolean gameCenterGetFriends (final int callbackAddress)
	{
		return msActivity != null && msActivity.getGameCenter() != null ? msActivity.getGameCenter().requestFriends (callbackAddress) : false;
	}
	
	/**
	 * Reads the first line of /proc/meminfo, for example "MemTotal:  2048000 kB": splitting at "
	 * kB" leaves "MemTotal:  2048000", and its last space-separated token gives 2048000. Returns
	 * -1 when the file cannot be read.
	 */
	public static long getTotalRAMkB()
	{
		long memory = -1;
		try
        {
            RandomAccessFile reader = new RandomAccessFile("/proc/meminfo", "r");
            String load = reader.readLine();
            Log.w("memory", load);
     
            // Take the last number before " kB" on the first line
            String[] trm = load.split(" kB");
            memory = Integer.parseInt(trm[0].split(" ")[trm[0].split(" ").length - 1]);
            reader.close();
        }
        catch (IOException ex)
        {
        }
		return memory;
	}

	/**
	 * The analytics calls run on the calling thread, not the UI thread, and do nothing without an
	 * activity.
	 */
	public static void gameAnalyticsSetUserID (String userId, String projectName, String privateKey)
	{
		if (msActivity != null)
		{
			msActivity.getAnalyticsCenter().setUsedId (userId, projectName, privateKey);
		}
	}
	public static void gameAnalyticsLogEvent (String event)
	{
		if (msActivity != null)
		{
			msActivity.getAnalyticsCenter().logEvent (event);
		}
	}
	
	public static void gameAnalyticsLogEventInt (String event, int intValue)
	{
		if (msActivity != null)
		{
			msActivity.getAnalyticsCenter().logEventInt (event, intValue);
		}
	}
	
	public static void gameAnalyticsLogEventFloat (String event, float floatValue)
	{
		if (msActivity != null)
		{
			msActivity.getAnalyticsCenter().logEventFloat (event, floatValue);
		}
	}
	
	public static void gameAnalyticsLogEventBusiness (String currency, String productId, int costInCurrency)
	{
		if (msActivity != null)
		{
			msActivity.getAnalyticsCenter().logEventBusiness (currency, productId, costInCurrency);
		}
	}
	
	public static void gameAnalyticsLogEventError (String errorMessage)
	{
		if (msActivity != null)
		{
			msActivity.getAnalyticsCenter().logEventError (errorMessage);
		}
	}
	
	public static void gameAnalyticsSetArea (String area)
	{
		if (msActivity != null)
		{
			msActivity.getAnalyticsCenter().setArea (area);
		}
	}	
	
	
	/**
	 * Implemented in native code; onMessageBoxClosed, for one, receives the closeCallback given to
	 * showMessageBox.
	 */
	public static native String getAdServiceParams (int serviceId);

	public static native boolean isAmazonBuild();
	
	public static native String getVerifyReceiptUrl();
	
	public static native void onActivate();
	
	public static native void onDeactivate();
	
	public static native boolean init (String resourcesPath, String patchPath, String documentsPath, String cachePath, String deviceId, String versionName, float zoomFactor);
	
	public static native void process();
	
	public static native void onResumeForeground();
	
	public static native void onEnterBackground();
	
	public static native void onBackBtnPressed();
	
	public static native void onInputEvent (float[] pointers, int pointersCount, float[] allPointers, int allPointersCount, int eventType);
	
	public static native void onSurfaceChanged (int width, int height);	
	
	public static native void shutdown();

	/**
	 * The bitmap passed is the shared one that the next renderText call erases and may recycle, so
	 * native code must copy or upload it before then.
	 */
	public static native void onRenderTextComplete (Bitmap bmp, int width, int height);
	
	public static native boolean onDownloadProgress (String url, int callbackAddress, int percents, int downloaded);
		
	public static native void onDownloadComplete (String url, int callbackAddress, byte[] data, int dataSize);
	
	public static native boolean onDownloadStreaming (String url, int callbackAddress, byte[] data, int dataSize);
	
	public static native void onRequestDataSizeComplete (String url, int size, int callbackAddress);
	
	public static native void onSendComplete (byte[] data, int responseCode, int callbackAddress);
	
	public static native void onMessageBoxClosed (int callbackAddress);
	
	public static native void onTextEntered (String text, int listener, boolean returnPressed);
	
	public static native void onBuyFinish (String productIdentifier, int result, int callbackAddress);
	
	public static native void onPurchaseRequestProductInfoFinish (String[] productIdentifiers, String[] titles, String[] prices, int callbackAddress);

	public static native void onPurchaseFinish (String[] productIdentifiers, int[] results, String[] orderIdentifiers, byte[][] receipts, int callbackAddress);

	public static native void onRestorePurchasesFinish (int callbackAddress, boolean result);

	public static native void onAdPrepared (int serviceId, boolean success, int callbackAddress);
	
	public static native void onAdReward (int serviceId, int reward, int callbackAddress);
	
	public static native void onGSRequestResult (String url, int responseCode, int callbackAddress, byte[] data, int dataSize);
	
	public static native void onFacebookResult (int action, boolean result, int callbackAddress, byte[] data, int dataSize);	
	
	public static native int multiplayerNeedRunInBg();
	
	public static native void onReceivePushNotification (String message);
	
	public static native void onRegisterPushNotification (boolean success, String text, int callbackAddress);
	
	public static native void onReceiveLocalNotification (int tag);
	
	public static native void onGameCenterLoggedInStatusChanged (boolean loggedIn, int callbackAddress);
	
	public static native void onGameCenterGetFriendsComplete (String friendListStr, int callbackAddress);
}
