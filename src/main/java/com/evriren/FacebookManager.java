/*
 * Bridges the game to the Facebook SDK for login, logout, friend listing and invites, and reports
 * each outcome to the game thread through AMTRoot.onFacebookResult. Each public request passes the
 * same gate, records its Action and a callback address, and the login, friends and invite requests
 * run through performSessionAction, which opens the active session and runs the request once it is
 * open. Results come back through onResult, either directly or through onException. onResult turns
 * the params into a plist, clears the pending state so the next request can start, and posts the
 * result.
 */
package com.evriren;

import android.content.Intent;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.facebook.widget.WebDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import xmlwise.Plist;

class FacebookManager {
	final static String TAG = "amtFB";
	final static String msAppId = "YOUR_FACEBOOK_APP_ID";
	final static String msSecretKey = "YOUR_FACEBOOK_SECRET_KEY";	
	final static String[] msPermissions = {"offline_access", "publish_stream", "email"};
	
	/**
	 * The ordinals are the action codes sent to the game; doAction's codes 0 and 1 match Login and
	 * Logout, and aNum marks that no action is pending.
	 */
	enum Action {
	    Login,
	    Logout,
	    OnResume,
	    GetFriends,
	    SendInvite,
	    aNum,
	}
	
	/**
	 * Callback address of the pending action, handed back with its result and reset to 0 by
	 * onResult.
	 */
	int mCompleteCallbackAddress = 0;
	Action mAction = Action.aNum;
	/**
	 * When true, a new request may replace a pending one; the constructor, onAppActivate and
	 * onResult set it, and starting a request clears it.
	 */
	boolean mCanChangeAction = false;
	
	public FacebookManager() {
		mCanChangeAction = true;
	}
	
	/**
	 * Reopens the gate so the next request can start even while an earlier one still has no
	 * result.
	 */
	public void onAppActivate() {
		mCanChangeAction = true;
	}
	
	public void onAppDeactivate() {
		
	}
	
	/**
	 * Forwards the SDK's activity result to the session and reports OnResume with whether the
	 * session is open. If it is not open, the pending action, unless the status callback already
	 * ended it, is also ended as a failure.
	 */
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {		
        Session session = Session.getActiveSession();
        final AMTActivity activity = AMTActivity.get();
        if (session != null && activity != null) {
	        try {
	        	session.onActivityResult(activity, requestCode, resultCode, data);
 	        	// Captured before onResult below can reset the field, so the OnResume report still
 	        	// reaches the pending action's callback.
 	        	final int completeCallbackAddress = mCompleteCallbackAddress;
 	        	final boolean res = session.isOpened();
 	        	activity.runInGameThread(new Runnable() {
					@Override
					public void run() {
						AMTRoot.onFacebookResult(Action.OnResume.ordinal(), res, completeCallbackAddress, null, 0);
					}
				});       	        		        	
 	        	if (res == false && mAction != Action.aNum)
 	        		onResult(mAction.ordinal(), res, null);
	        } catch (final Exception exc) {
	        	activity.runInGameThread(new Runnable() {
					@Override
					public void run() {
						activity.getFacebookManager().onException(mAction.ordinal(), exc);	
					}
				});        		        	
	        }
        }
	}	
	
	public void getFriends(final int friendsGameStatus, final int completeCallbackAddress) {
        final AMTActivity activity = AMTActivity.get();
        // A request starts only when the gate is open or nothing is pending; otherwise the call is
        // dropped with no report.
        if (activity != null && (mCanChangeAction || mAction == Action.aNum)) {
        	mCanChangeAction = false;
        	mCompleteCallbackAddress = completeCallbackAddress;
        	mAction = Action.GetFriends;
        	
	        performSessionAction(new ISessionAction() {
				@Override
				public void PerformAction(final Session session) {	        		        		        					
					Request request = Request.newMyFriendsRequest(session, new Request.GraphUserListCallback() {
					
						@Override
						public void onCompleted(List<GraphUser> users, Response response) {
						   boolean result = false;
						   Map<String, Object> paramsErr = null;
					       ArrayList<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
					       
				           try {
				        	   Session session = Session.getActiveSession();
				        	   FacebookRequestError error = response.getError();	        	   
				        	   // A closed session, a null user list or an API error all end as
				        	   // failure, but only the error case puts a message in paramsErr, so
				        	   // the others report null params.
				        	   if (error != null || users == null || session == null || session.isOpened() == false) {
				        		   if (error != null) {
				        			   if (paramsErr == null)
				        				   paramsErr = new HashMap<String, Object>();
				        			   paramsErr.put("error", error.getErrorMessage());
				        		   }
				        	   } else {
				        		   // A friendsGameStatus of 0 keeps every friend and 1 keeps only
				        		   // friends whose installed flag is true; any other value keeps
				        		   // only those without it. For example, status 2 drops a friend
				        		   // marked installed and keeps one whose flag is absent, since a
				        		   // missing flag counts as false.
				        		   boolean filterFriends = friendsGameStatus != 0;
				        		   boolean keepFriendsWithGame = friendsGameStatus == 1;
				        		   for (GraphUser currFriend : users) {
				        			   Object installedField = currFriend.getProperty("installed");
				        			   boolean booleanValue = installedField != null ? (Boolean)installedField : false;									
										   if (filterFriends == false || keepFriendsWithGame == booleanValue) {
											   Map<String, Object> userDesc = new HashMap<String, Object>();
											   userDesc.put("id", currFriend.getId());
											   userDesc.put("name", currFriend.getName());
											   userDesc.put("installed", booleanValue);
											   list.add(userDesc);
										   }
				        		   }				            
				        		   result = true;
				        	   }			            
				        } catch (Exception exc) {
				        	// Any failure while reading the list, such as an installed property
				        	// that is not a Boolean, ends as failure with the exception's message.
				        	if (paramsErr == null)
				        		paramsErr = new HashMap<String, Object>();
				        	paramsErr.put("error", exc.getMessage());
				        }
				       // On success the list of id, name and installed maps is sent; on failure
				       // the error map is sent, which may be null.
				       activity.getFacebookManager().onResult(Action.GetFriends.ordinal(), result, result == false ? paramsErr : list);
						}
					});
					
					Bundle parameters = new Bundle();
			        // Asks for the installed and name fields so the filter above has the flag to
			        // read.
			        parameters.putString("fields", "installed,name");
			        request.setParameters(parameters);
					request.executeAsync();					
				}		        	
	        });
        }
	}
		
	public void inviteFriendsToGame(final String inviteText, final String friendsIds, final int completeCallbackAddress) {
        final AMTActivity activity = AMTActivity.get();
        if (activity != null && (mCanChangeAction || mAction == Action.aNum)) {        
        	mCanChangeAction = false;
        	mCompleteCallbackAddress = completeCallbackAddress;
        	mAction = Action.SendInvite;
        	
        	performSessionAction(new ISessionAction() {
				@Override
				public void PerformAction(final Session session) {
		             Bundle params = new Bundle();
		             // The dialog gets the text as its message and the friendsIds string, passed
		             // on unchanged, as its recipients.
		             params.putString("message", inviteText);
		             params.putString("to", friendsIds);
		 
		             new WebDialog.RequestsDialogBuilder(activity,
		                     Session.getActiveSession(),
		                     params)
		                     .setOnCompleteListener(new WebDialog.OnCompleteListener() {
		 
		                         public void onComplete(Bundle values,
		                         FacebookException error) {
		                        	// The action code is taken from mAction at the moment the
		                        	// dialog closes.
		                        	int actionCode = mAction.ordinal();
		                        	if (error != null)
		                        		activity.getFacebookManager().onException(actionCode, error);
		                        	else {
			                             // A returned request id means the invite was sent; no id
			                             // and no error is reported as a cancel.
			                             final String requestId = values.getString("request");
			                             if (requestId != null)
			                                 activity.getFacebookManager().onResult(actionCode, true, null);
			                            else {
			                            	Map<String, Object> params = new HashMap<String, Object>();
			                            	params.put("error", "Canceled invite");
		                                    activity.getFacebookManager().onResult(actionCode, false, params);
			                            }
		                        	}
		                         }
		                     })
		                     .build()
		                     .show();				
				}
			});
        }
	}
	
	/**
	 * Puts the exception's message under "error" and reports the action as failed, which also
	 * clears the pending state.
	 */
	private void onException(int action, final Exception exc) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("error", exc.getMessage());
		onResult(action, false, params);
	}
	
	private interface ISessionAction {
		public void PerformAction(Session session);
	}
	
	/**
	 * Opens the active session with the login UI allowed and leaves the action to the status
	 * callback.
	 */
	private void performSessionAction(final ISessionAction action) {
		final AMTActivity activity = AMTActivity.get();
		if (activity != null && action != null) {
			try {
				Session.openActiveSession(activity, true, new Session.StatusCallback() {
				    @Override
				    public void call(final Session session, final SessionState state, final Exception exception) {
				    	// A callback with an exception ends the pending action as a failure. A
				    	// callback without one runs the action only if the session is open, so
				    	// other states leave the action pending until a later callback or
				    	// onActivityResult settles it.
				    	if (exception != null) {
				    		AMTActivity activity = AMTActivity.get();
				    		if (activity != null && mAction != Action.aNum)
				    			activity.getFacebookManager().onException(mAction.ordinal(), exception);
				    	} else { 
					    	if (session.isOpened())
					    		action.PerformAction(session);
				    	}
				    }
				});
			} catch (Exception exc) {
				// If openActiveSession throws, the failure is reported at once on the calling
				// thread.
				activity.getFacebookManager().onException(mAction.ordinal(), exc);
			}
		}
	}
		
	/**
	 * Action 0 logs in and fetches the user's profile, 1 closes the session and clears its token,
	 * and any other value fails with "Unknown action!". All three pass the same gate as the other
	 * requests.
	 */
	public void doAction(int action, String params, final int completeCallbackAddress) {
        final AMTActivity activity = AMTActivity.get();
        if (activity != null && (mCanChangeAction || mAction == Action.aNum)) {
        	mCanChangeAction = false;
        	mCompleteCallbackAddress = completeCallbackAddress;
        	
        	if (action == 0) {
				try {
					mAction = Action.Login;
					
					performSessionAction(new ISessionAction() {
						
						@Override
						public void PerformAction(Session session) {
							Request request = Request.newMeRequest(session, new Request.GraphUserCallback() {
					       	      
								  @Override
								  public void onCompleted(GraphUser user, Response response) {
									  AMTActivity activity = AMTActivity.get();
									  if (activity != null) {
										  boolean result = false;
										  Map<String, Object> params = new HashMap<String, Object>();										  
										  try {
											  FacebookRequestError error = response.getError();
											  Session session = Session.getActiveSession();
											  // A missing user, a closed session or an API error
											  // all leave result false; only an API error adds a
											  // message.
											  if (user == null || session == null || session.isOpened() == false || error != null) {
									        	  if (error != null)
									        		  params.put("error", error.getErrorMessage());
									          } else {
												   String token = null;
												   String name = null;
												   String id = null;
												   String email = null;
												   String sex = null;
												   token = session.getAccessToken();
												   if (token != null)
													   params.put("token", token);
												   name = user.getName();												
												   if (name != null)
													   params.put("name", name);
												   id = user.getId();
												   if (id != null)
													   params.put("id", id);							        	   
												   // Email and gender are read from the user's raw
												   // property map.
												   email = (String)user.asMap().get("email");
												   if (email == null) {
													   AMTActivity.log(TAG, "Facebook result: 'email' field is null!!!");
													   if (id != null)
														   email = id + "@facebook.com";
												   }
												   if (email != null)
													   params.put("email", email);							        	   
												   sex = (String)user.asMap().get("gender");							        	   
												   if (sex != null)
													   params.put("sex", sex);														
												   
												   // Success needs token, id, name and email, while sex
												   // is optional; if both id and email are missing,
												   // email stays null and login fails.
												   result = token != null && id != null && name != null && email != null;	
									          }
										  } catch (Exception exc) {								        	   
											  params.put("error", exc.getMessage());								        	   
								          }
										  
										  // Hides the wait dialog that was shown before the
										  // request was sent, on every completed path, before
										  // reporting.
										  AMTRoot.setWaitDialogVisible(false);
										  activity.getFacebookManager().onResult(Action.Login.ordinal(), result, params);
									  }
								  }								  
							  });

							AMTRoot.setWaitDialogVisible(true);
							request.executeAsync();
						}
					});					
				
				} catch (Exception exc) {								
					activity.getFacebookManager().onException(action, exc);								 
				}														
			} else if (action == 1) {
				mAction = Action.Logout;
				Session session = Session.getActiveSession();
				// Only a session that is not closed is closed; logout is reported as success
				// either way.
				if (session != null && session.isClosed() == false)
					session.closeAndClearTokenInformation();
				onResult(action, true, null);
			} else {
				Map<String, Object> errorParams = new HashMap<String, Object>();			   
				errorParams.put("error", "Unknown action!");
				onResult(action, false, errorParams);
			}
        }
	}
	
    public void onResult(final int action, final boolean res, Object params) {
 	   final AMTActivity activity = AMTActivity.get();
 	   if (activity != null) {
 		   final int completeCallbackAddress = mCompleteCallbackAddress;
 		   // The pending state is reset at once, so a new request can start before the game thread
 		   // sees this result.
 		   mCompleteCallbackAddress = 0;
 		   mAction = Action.aNum;
 		   mCanChangeAction = true; 

 		   String plistStr = null;
 		   if (params != null)
 			   plistStr = Plist.toPlist(params);									
 		   // Null params send no data and a length of 0; the bytes use the platform default
 		   // charset.
 		   final byte[] data = plistStr != null ? plistStr.getBytes() : null;						
 		   
 		   activity.runInGameThread(new Runnable() {
 			   public void run() {
 				   AMTRoot.onFacebookResult(action, res, completeCallbackAddress, data, data != null ? data.length : 0);
 			   }
 		   });
 	   }
    }    		
}
