/*
 * Connects the native engine to the Facebook SDK. handleMessage switches on the "what" key of each
 * Bundle: queries answer at once through NativeBindings.PostNativeResult, while login, profile,
 * likes and friends results arrive later through NativeBindings.SendNativeMessage. attach must run
 * before any message, because it sets the activity, share dialog, callback manager, login callback
 * and token tracker that the other methods dereference; detach unregisters the handler and stops
 * the tracker. A successful login starts fetchProfile, whose response is kept in meResponse for
 * the profile queries, and clears likesCache, which holds per-page like states fetched by
 * getLikeStatus. Login results reach the SDK only through onActivityResult, which hands every
 * result to the callback manager.
 */
package com.privera.android.horque.thirdparty;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.internal.WebDialog;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.ShareDialog;
import com.privera.android.horque.HorqueActivity;
import com.privera.android.horque.ImageDownloader;
import com.privera.android.horque.NativeBindings;
import com.privera.android.horque.NativeMessageHandler;
import com.privera.android.horque.ProviderConfig;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//
// This class handles Facebook Connect API
//
public class FacebookBridge implements NativeMessageHandler
{
	/**
	 * Message, recipient ids and optional payload for the next app request dialog; each friend
	 * request case overwrites all three just before calling sendAppRequest, which reads them at
	 * once.
	 */
	private static String           pendingMessage    = null;
	private static List<String>     pendingRecipients = null;
	/**
	 * Stays null when arg1 is missing or empty, so sendAppRequest then omits the "data" key.
	 */
	private static String           pendingData       = null;
	/**
	 * Handed out once by FACEBOOK_GET_NOTIFICATION_DATA and then cleared, so a second query in a
	 * row gets "".
	 */
	private static String           notificationData  = null;

	// Permissions to ask for by default upon logging in
	private static final String[]   defaultPermissions  = new String[] {"public_profile", "user_friends", "email" };
	/**
	 * Native callback name saved by FACEBOOK_REQUEST_READ_PERMISSIONS; the token tracker sends it
	 * on the next access token change and clears it, so it fires at most once per request.
	 */
	private static String permissionCallback = null;

	private HorqueActivity          activity = null;
	/**
	 * Last successful /me response; null until fetchProfile first succeeds, and every profile
	 * query answers "" meanwhile.
	 */
	private GraphResponse           meResponse = null;
	private ImageDownloader         imageDownloader = new ImageDownloader();
	/**
	 * Created in attach; onActivityResult feeds it so the login callback registered with it can
	 * run.
	 */
	private CallbackManager         callbackManager = null;
	/**
	 * Page id to "Liked", "Unliked" or "Unknown"; "Unknown" is stored while a likes request is in
	 * flight, so repeated queries do not start new requests.
	 */
	private Map<String, String>     likesCache = new HashMap<String, String>();
	/**
	 * Dialog currently showing; the completion listener resets it to null whether the dialog
	 * finished, was cancelled or failed.
	 */
	private WebDialog               webDialog = null;
	private ShareDialog             shareDialog = null;
	
	/**
	 * Read from ProviderConfig in attach and passed to WebDialog.Builder for app requests.
	 */
	private String appId = "";
	/**
	 * Constructed in attach and stopped in detach; it releases a waiting permission callback.
	 */
	private AccessTokenTracker tracker = null;
	
	/**
	 * Handler registration comes first, but the SDK objects are built in the same call, so they
	 * exist before this method returns and before handleMessage, onActivityResult or detach can
	 * use them.
	 */
	public void attach(HorqueActivity activity, Bundle savedInstanceState)
	{
		this.activity = activity;
		this.activity.addMessageHandler(this);
		
		appId = ProviderConfig.facebookAppId;
		
		shareDialog = new ShareDialog(activity);
		callbackManager = CallbackManager.Factory.create();
		LoginManager.getInstance().registerCallback(callbackManager,
		new FacebookCallback<LoginResult>() 
		{
			@Override
			public void onSuccess(LoginResult loginResult) 
			{
				onLoginSuccess(loginResult);
			}
			
			// The login message goes out before the profile request completes, so native code may
			// still find meResponse null or from an earlier account when it reacts.
			public void onLoginSuccess(LoginResult loginResult) 
			{
				// Update the about me stuff
				fetchProfile();
				// Like states belong to the account that fetched them, so a new login forces
				// getLikeStatus to query again.
				likesCache.clear();
				// The two flags separate the outcomes: (true, false) on success, (false, true) on
				// cancel, (false, false) on error.
				NativeBindings.SendNativeMessage("FACEBOOK_LOGGED_IN", true, false);
			}
			
			@Override
			public void onCancel() 
			{
				NativeBindings.SendNativeMessage("FACEBOOK_LOGGED_IN", false, true);
			}
			
			@Override
			public void onError(FacebookException exception) 
			{
				Log.d("Horque", "<<< FACEBOOK >>> ERROR: " + exception.toString());
				NativeBindings.SendNativeMessage("FACEBOOK_LOGGED_IN", false, false);
			}
		});
		// Any change of the current token, such as the one after the user grants more permissions,
		// sends the waiting callback name; with none pending the change sends nothing.
		tracker = new AccessTokenTracker() 
		{
			@Override
			protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) 
			{
				if(permissionCallback != null)
				{
					NativeBindings.SendNativeMessage("FACEBOOK_PERMISSION_CALLBACK", permissionCallback);
					permissionCallback = null;
				}
			}
		};
	}

	public void detach()
	{
		activity.removeMessageHandler(this);
		// stopTracking ends token change notifications, so a permission callback still waiting
		// after detach is never sent.
		tracker.stopTracking();
	}

	public void onStart() {}
	public void onStop() {}
	public void onPause()  {}
	public void onResume() {}
	
	@Override
	public boolean handleMessage(Bundle params)
	{
		// Stays false for unknown "what" values; a missing "what" returns false before the switch.
		boolean handled = false;
		String what = params.getString("what");
		if (what == null)
			return false;
		switch (what)
		{
			// requestPermissions shows no login UI when the user is already logged in with all
			// default permissions.
			case "FACEBOOK_LOGIN":
			{
				// Request the login
				requestPermissions(Arrays.asList(defaultPermissions));
				handled = true;
				break;
			}

			case "FACEBOOK_IS_LOGGED_IN":
			{
				NativeBindings.PostNativeResult(isLoggedIn());
				handled = true;
				break;
			}

			case "FACEBOOK_LOAD_SOCIAL_FRIENDS":
			{
				loadSocialFriends();
				handled = true;
				break;
			}

			//-------------------------------------------------------------------------
			case "FACEBOOK_GET_GRAPH_DATA":
			{
				// Access the "About Me" from facebook
				String data = "";

				if (meResponse != null)
				{
					JSONObject json = meResponse.getJSONObject();
					try
					{
						// Six fields joined by NUL in a fixed order; optString gives "" for absent
						// fields so positions never shift, e.g. id 42, name Ann, no email or
						// gender gives "42\0Ann\0\0\0en_US\0-5". A missing id or name throws and
						// leaves the whole answer "".
						data =
								json.getString("id") + "\0" +
										json.getString("name") + "\0" +
										json.optString("email") + "\0" +
										json.optString("gender") + "\0" +
										json.optString("locale") + "\0" +
										json.optString("timezone");
					}
					catch (JSONException e)
					{ /* No result */ }
				}
				NativeBindings.PostNativeResult(data);
				handled = true;
				break;
			} //FACEBOOK_GET_GRAPH_DATA

			// Each single-field getter below answers "" both when no profile has arrived yet and
			// when the field is absent, since getString throws JSONException on a missing key.
			case "FACEBOOK_GET_USER_NAME":
			{
				String data = "";

				if (meResponse != null)
				{
					try
					{
						data = meResponse.getJSONObject().getString("name");
					}
					catch (JSONException e)
					{ /* No result */ }
				}
				NativeBindings.PostNativeResult(data);
				handled = true;
				break;
			}

			case "FACEBOOK_GET_USER_ID":
			{
				String data = "";

				if (meResponse != null)
				{
					try
					{
						data = meResponse.getJSONObject().getString("id");
					}
					catch (JSONException e)
					{ /* No result */ }
				}
				NativeBindings.PostNativeResult(data);
				handled = true;
				break;
			}
			case "FACEBOOK_GET_USER_EMAIL":
			{
				String data = "";

				if (meResponse != null)
				{
					try
					{
						data = meResponse.getJSONObject().getString("email");
					}
					catch (JSONException e)
					{ /* No result */ }
				}
				NativeBindings.PostNativeResult(data);
				handled = true;
				break;
			}

			case "FACEBOOK_GET_USER_GENDER":
			{
				String data = "";

				if (meResponse != null)
				{
					try
					{
						data = meResponse.getJSONObject().getString("gender");
					}
					catch (JSONException e)
					{ /* No result */ }
				}
				NativeBindings.PostNativeResult(data);
				handled = true;
				break;
			}

			case "FACEBOOK_GET_USER_LOCALE":
			{
				String data = "";

				if (meResponse != null)
				{
					try
					{
						data = meResponse.getJSONObject().getString("locale");
					}
					catch (JSONException e)
					{ /* No result */ }
				}
				NativeBindings.PostNativeResult(data);
				handled = true;
				break;
			}

			case "FACEBOOK_GET_USER_TZONE":
			{
				String data = "";

				if (meResponse != null)
				{
					try
					{
						data = meResponse.getJSONObject().getString("timezone");
					}
					catch (JSONException e)
					{ /* No result */ }
				}
				NativeBindings.PostNativeResult(data);
				handled = true;
				break;
			}

			case "FACEBOOK_GET_USER_BDAY":
			{
				String data = "";

				if (meResponse != null)
				{
					try
					{
						data = meResponse.getJSONObject().getString("birthday");
					}
					catch (JSONException e)
					{ /* No result */ }
				}
				NativeBindings.PostNativeResult(data);
				handled = true;
				break;
			}

			//-------------------------------------------------------------------------
			case "FACEBOOK_IS_ID_LIKED":
			{
				// Check to see if this id is "liked"
				String result = getLikeStatus(params.getString("arg0"), params.getBoolean("arg1"));
				// getLikeStatus answers the cached state, or "Unknown" while a fetch runs; the
				// final state comes later as FACEBOOK_LIKES_UPDATED.
				NativeBindings.PostNativeResult(result);
				handled = true;
				break;
			}

			case "FACEBOOK_SHARE":
			{
				// Trigger a share via facebook
				shareLink(params.getString("arg0"),
						params.getString("arg1"),
						params.getString("arg2"),
						params.getString("arg3"),
						params.getString("arg4"));
				handled = true;
				break;
			}

			case "FACEBOOK_POST_IMAGE":
			{
				handled = true;
				break;
			}

			//-------------------------------------------------------------------------
			case "FACEBOOK_GET_OAUTH":
			{
				String data = "";
				// Retrieve the auth token
				if (isLoggedIn())
				{
					// isLoggedIn has just checked the current token, so it is non-null here.
					AccessToken token = AccessToken.getCurrentAccessToken();
					data = token.getToken();
				}
				NativeBindings.PostNativeResult(data);
				handled = true;
				break;
			}

			case "FACEBOOK_REVOKE_OAUTH":
			{
				revokeLogin();
				handled = true;
				break;
			}

			case "FACEBOOK_LIKE_PAGE":
			{
				// Clearing the cache makes the next like query fetch again, since the user may
				// like or unlike the page while it is open.
				likesCache.clear();
				try 
				{
				    // getPackageInfo throws when the Facebook app is absent, which sends control
				    // to the catch block and opens the page in the in-app browser instead.
				    activity.getPackageManager().getPackageInfo("com.facebook.katana", 0);
				    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/" + params.getString("arg0")));
				    // Request code 1 makes onActivityResult send IN_APP_WEB_CLOSED when the user
				    // returns, matching the "FacebookWebViewClosed" tag of the web fallback.
				    activity.startActivityForResult(intent, 1);
				} catch (Exception e) {
					HorqueActivity.sendMessage("LAUNCH_WEB_IN_APP", 2l, "https://www.facebook.com/" + params.getString("arg0"), "FacebookWebViewClosed");
				}
				handled = true;
				break;
			}
			
			case "FACEBOOK_LIKE_PAGE_WITH_URL":
			{
				likesCache.clear();
				try 
				{	
					activity.getPackageManager().getPackageInfo("com.facebook.katana", 0);
					// Unlike FACEBOOK_LIKE_PAGE, arg0 is a full URL used unchanged both for the
					// intent and for the web fallback.
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(params.getString("arg0")));
					activity.startActivityForResult(intent, 1);
				} catch (Exception e) {
					HorqueActivity.sendMessage("LAUNCH_WEB_IN_APP", 2l, params.getString("arg0"), "FacebookWebViewClosed");
				}
				handled = true;
				break;
			}

			case "FACEBOOK_VISIT_PAGE":
			{
				likesCache.clear();
				try 
				{
				    activity.getPackageManager().getPackageInfo("com.facebook.katana", 0);
				    // Same flow as FACEBOOK_LIKE_PAGE, including the cache clear and request code
				    // 1.
				    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/" + params.getString("arg0")));
				    activity.startActivityForResult(intent, 1);
				} catch (Exception e) {
					HorqueActivity.sendMessage("LAUNCH_WEB_IN_APP", 2l, "https://www.facebook.com/" + params.getString("arg0"), "FacebookWebViewClosed");
				}
				handled = true;
				break;
			}

			case "FACEBOOK_SEND_FRIEND_REQUEST":
			{
				// Layout: arg0 message, arg1 payload, arg2 id count, then ids in arg3 onward; a
				// count of 2 reads arg3 and arg4, and missing ids are skipped.
				pendingMessage = params.getString("arg0");
				pendingData = params.getString("arg1");
				if (pendingData == null || pendingData.equals(""))
					pendingData = null;
				int numIds = params.getInt("arg2");
				pendingRecipients = new ArrayList<String>(numIds);
				for (int i = 3; i < numIds+3; i++)
				{
					String id = params.getString("arg" + i);
					if (id != null)
						pendingRecipients.add(id);
				}
				// true sends the ids as the dialog's "to" recipients.
				sendAppRequest(true);
				handled = true;
				break;
			}

			case "FACEBOOK_POPULATE_FRIEND_REQUEST":
			{
				// Layout: arg0 message, arg1 id count, ids from arg2; the payload is always
				// dropped and the ids become "suggestions".
				pendingMessage = params.getString("arg0");
				pendingData = null;
				int numIds = params.getInt("arg1");
				pendingRecipients = new ArrayList<String>(numIds);
				for (int i = 2; i < numIds+2; i++)
				{
					String id = params.getString("arg" + i);
					if (id != null)
						pendingRecipients.add(id);
				}
				sendAppRequest(false);
				handled = true;
				break;
			}

			case "FACEBOOK_INVITE_FRIENDS":
			{
				// Bring up the game dialog
				showGameRequest(params.getString("arg0"), params.getString("arg1"));
				handled = true;
				break;
			}
			
			case "FACEBOOK_HAS_PERMISSION":
				// Always false when nobody is logged in.
				NativeBindings.PostNativeResult(hasPermission(params.getString("arg0")));
				handled = true;
			break;
			
			case "FACEBOOK_REQUEST_READ_PERMISSIONS":
			{
				// arg0 holds space-separated names, so "user_birthday user_likes" asks for two
				// permissions. When arg0 is null the callback is still stored and waits for the
				// next token change.
				String perms = params.getString("arg0");
				permissionCallback = params.getString("arg1");
				if(perms != null)
					requestPermissions(Arrays.asList(perms.split(" ")));
				handled = true;
			}
			break;
			
			case "FACEBOOK_GET_PROFILE_PICTURE":
			{
				downloadProfilePicture(params.getString("arg0"), params.getString("arg1"), params.getString("arg2"));
				handled = true;
				break;
			}

			case "FACEBOOK_GET_NOTIFICATION_DATA":
			{
				// Read-once value: posting it and clearing it here means a later query returns "".
				NativeBindings.PostNativeResult((notificationData == null) ? "" : notificationData);
				notificationData = null;
				handled = true;
				break;
			}

			case "FACEBOOK_GET_ATTRIBUTION_ID":
			{
				// Answers the empty string every time.
				NativeBindings.PostNativeResult("");
				handled = true;
				break;
			}

		} //switch (what)

		return handled;
	} //handleMessage
	
	/**
	 * Request code 1 comes from the page-opening cases; every result, whatever its code, still
	 * goes to the callback manager so login results are handled.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch(requestCode)
		{
			case 1:
				NativeBindings.SendNativeMessage("IN_APP_WEB_CLOSED", "FacebookWebViewClosed", true);
			break;
			
			default:
			break;
		}
		
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}
	
	public void revokeLogin()
	{
		// Logging out clears the current token, so isLoggedIn and hasPermission answer false
		// afterwards.
		LoginManager.getInstance().logOut(); 
	}
	
	public Boolean isLoggedIn()
	{
		return( AccessToken.getCurrentAccessToken() != null );
	}
	
	/**
	 * Returns without any UI only when logged in and every requested permission is already
	 * granted; otherwise the whole list goes to the login dialog. E.g. granted {public_profile,
	 * email} and request [email, user_friends]: user_friends is missing, so the login dialog
	 * opens.
	 */
	public void requestPermissions(List<String> ps)
	{
		if(isLoggedIn())
		{
			boolean needMore = false;
			Set<String> granted = AccessToken.getCurrentAccessToken().getPermissions();
			
			for(String p : ps)
			{
				boolean has = false;
				for(String q : granted)
				{
					// Names must match exactly; compareTo is case-sensitive.
					if(p.compareTo(q) == 0)
					{
						has = true;
						break;
					}
				}
				
				if(!has)
				{
					needMore = true;
					break;
				}
			}
			
			if(!needMore)
				return;
		}
		
		LoginManager.getInstance().logInWithReadPermissions(activity, ps);
	}
	
	/**
	 * Removes duplicate ids while keeping their first order, so [a, b, a] becomes "a,b"; with no
	 * ids the recipients key is left out and the dialog opens without preset recipients.
	 */
	private void sendAppRequest(boolean directed)
	{
		Bundle params = new Bundle();
		params.putString("message", pendingMessage);

		List<String> distinctIds = new ArrayList<String>();
		for (String recipientId : pendingRecipients)
		{
			if (!distinctIds.contains(recipientId))
				distinctIds.add(recipientId);
		}
		if (pendingData != null)
			params.putString("data", pendingData);
		if (!distinctIds.isEmpty())
			params.putString(directed?"to":"suggestions", TextUtils.join(",", distinctIds.toArray()));
		
		showWebDialog("apprequests", params);
	}
	
	/**
	 * Builds the web dialog for the given action, sets it fullscreen and shows it; the reference
	 * stays in webDialog until completion.
	 */
	private void showWebDialog(String action, Bundle params)
	{
		webDialog = 
			(new WebDialog.Builder(activity, appId, action, params))
			.setOnCompleteListener(new WebDialog.OnCompleteListener() 
			{
				@Override
				public void onComplete(Bundle values, FacebookException error) 
				{
					if ((error != null) && !(error instanceof FacebookOperationCanceledException))
					{
					}
					
					webDialog = null;
				}
			})
			.build();
		// The window flags must be set after build and before show so the dialog opens fullscreen.
		webDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		webDialog.show();
	}
	
	private void showGameRequest(String title, String message)
	{
		GameRequestContent.Builder requestBuilder = 
			new GameRequestContent.Builder();

		requestBuilder.setMessage(message);
		// Limits the picker to friends who do not use the app.
		requestBuilder.setFilters(GameRequestContent.Filters.APP_NON_USERS);
		requestBuilder.setTitle(title);

		GameRequestContent requestContent = requestBuilder.build();
		GameRequestDialog.show(activity, requestContent);
	}
	
	// Download the profile picture attached to this user's facebook account
	private void downloadProfilePicture(String userID, String cacheFolder, String result)
	{
		// Caches the picture as profilePic<id>.png in cacheFolder. A cached file is reused only if
		// it was modified within the last day and still decodes as a bitmap; otherwise it is
		// deleted and downloaded again. If the folder cannot be created the method returns without
		// sending any message. E.g. a file written 30 hours ago is older than the one-day cutoff
		// and gets replaced.
		String url = "http://graph.facebook.com/" + userID + "/picture?type=square";
		String filename = "profilePic" + userID + ".png";
		File dir = new File(cacheFolder);
		if (!dir.exists())
		{
			if (!dir.mkdirs())
				return;
		}
		File localFile = new File(dir,filename);
		boolean okayToUse = false;
		if(localFile.exists())
		{
			Calendar cal = Calendar.getInstance();
			// Cutoff is the current time minus one day; files modified after it count as fresh.
			cal.add(Calendar.DAY_OF_YEAR,-1);
			try (FileInputStream in = new FileInputStream(localFile))
			{
				// Decoding rejects truncated or corrupt files; a read failure leaves okayToUse
				// false, so the file is fetched again.
				okayToUse = ((cal.getTimeInMillis() < localFile.lastModified()) && BitmapFactory.decodeStream(in) != null);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		if (okayToUse)
		{
			// The result argument is passed back unchanged so native code can match this reply to
			// its request.
			NativeBindings.SendNativeMessage("DOWNLOAD_IMAGE_FINISHED", true, localFile.getPath(), result);
		}
		else
		{
			if(localFile.exists() && !localFile.delete())
			{
			}
			imageDownloader.downloadImage(url, localFile, result);
		}
	}
	
	private boolean hasPermission(String permission)
	{
		// Exact membership test against the permissions granted to the current token.
		AccessToken t = AccessToken.getCurrentAccessToken();
		if(t != null)
			return t.getPermissions().contains(permission);
		else
			return false;
	}
	
	/**
	 * Does nothing and sends nothing when not logged in. On success it sends one byte string of
	 * id, name and mobile flag triples, each field ending in NUL, e.g. "7\0Bo\01\0". A friend
	 * whose entry fails to parse is left out; a response error or a missing "data" array sends no
	 * message.
	 */
	private void loadSocialFriends()
	{
		if (isLoggedIn())
		{
			GraphRequest request = GraphRequest.newMyFriendsRequest(
				AccessToken.getCurrentAccessToken(),
				new GraphRequest.GraphJSONArrayCallback()
				{
					@Override
					public void onCompleted(JSONArray jArray, GraphResponse response)
					{
						if (response.getError() == null)
						{
							String data = "";
							// Flatten the friends into a null-separated string
							JSONObject object = response.getJSONObject();
							try
							{
								JSONArray friendsArray = object.getJSONArray("data");
								for (int i=0; i<friendsArray.length(); i++)
								{
									try
									{
										JSONObject friend = friendsArray.getJSONObject(i);
										String name = friend.getString("name");
										String id = friend.getString("id");
										
										// Check the 'devices' to see if they're using this app
										
										
										JSONArray devices = friend.optJSONArray("devices");
										String onMobile = "0";
										if(devices != null)
										{
											for(int j = 0; j < devices.length(); j++)
											{
												JSONObject device = devices.getJSONObject(j);
												String deviceOs = device.getString("os");
												// The flag is "1" as soon as any listed device
												// reports iOS or Android, and "0" when the devices
												// list is absent.
												if(deviceOs.equals("iOS") || deviceOs.equals("Android"))
												{
													onMobile = "1";
													break;
												}
											}
										}
										
										data = data + id + "\0" + name + "\0" + onMobile + "\0";
									}
									catch (JSONException e)
									{
										e.printStackTrace();
									}
								}
								
								// Notify native side
								NativeBindings.SendNativeMessage("FACEBOOK_LOAD_SOCIAL_FRIENDS_COMPLETE", data.getBytes());
							}
							catch (JSONException e)
							{
								e.printStackTrace();
							}
						}
					}
				}
			);
			
			// Request the name of each friend
			Bundle params = new Bundle();
			// The parser reads "name" and "devices", so both fields must be requested here.
			params.putString("fields", "name,devices");
			request.setParameters(params);
			request.executeAsync();
		}
	}
	
	public void shareLink(
			String url,
			String title,
			String caption,
			String description,
			String message)
	{
		// When the dialog cannot show link content nothing happens and nothing is reported to
		// native code.
		if (ShareDialog.canShow(ShareLinkContent.class))
		{
			ShareLinkContent content = new ShareLinkContent.Builder()
					.setContentTitle(message)
					.setContentDescription(description)
					.setContentUrl(Uri.parse(url))
					.build();
			shareDialog.show(content);
		}
	}
	
	/**
	 * Does nothing when not logged in. On an error it sends FACEBOOK_SERVER_ERROR and keeps the
	 * previous meResponse; on success it replaces meResponse and then notifies native code.
	 */
	private void fetchProfile()
	{
		if (isLoggedIn())
		{
			// Generate a request for personal graph data
			GraphRequest meRequest = 
				new GraphRequest(
					AccessToken.getCurrentAccessToken(),
					"/me?fields=email,gender,locale,timezone,name,birthday",
					null,
					HttpMethod.GET,
					new GraphRequest.Callback()
					{
						@Override
						public void onCompleted(GraphResponse response)
						{
							// Error occurred
							if (response.getError() != null)
								NativeBindings.SendNativeMessage("FACEBOOK_SERVER_ERROR");
							else
							{
								// Copy the data to the about me and notify native (as appropriate)
								meResponse = response;
								NativeBindings.SendNativeMessage("FACEBOOK_ABOUT_ME_UPDATED");
							}
						}
					}
				);
			meRequest.executeAsync();
		}
	}
	
	// Key is Like Id, Value is Liked/Unliked/Unknown
	private String getLikeStatus(String pageId, boolean refresh)
	{
		String result = "";
		if(refresh || !likesCache.containsKey(pageId))
		{
			// not cached or refresh requested, so fetch data
			likesCache.put(pageId,  "Unknown");
			
			if (isLoggedIn())
			{
				// Attempt to fetch this user's likes
				GraphRequest likesRequest = 
					new GraphRequest(
						AccessToken.getCurrentAccessToken(),
						"me/likes/",
						null,
						HttpMethod.GET,
						new GraphRequest.Callback()
						{
							@Override
							public void onCompleted(GraphResponse response)
							{
								if (response.getError() != null)
									NativeBindings.SendNativeMessage("FACEBOOK_SERVER_ERROR");
								else
								{
									String result = "Unliked";
									
									// Navigate down into the response and pull out any likes
									JSONObject object = response.getJSONObject();
									try
									{
										JSONArray dataArray = object.getJSONArray("data");
										int numLiked = dataArray.length();
										for (int i=0; i<numLiked; i++)
										{
											JSONObject innerObject = dataArray.getJSONObject(i);
											if (innerObject.has("id"))
												if (innerObject.getString("id").equals(pageId))
												{
													result = "Liked";
													break;
												}
										}
									}
									catch (JSONException e)
									{
										// A malformed page leaves the result "Unliked" for that
										// page, and paging still continues.
										e.printStackTrace();
									}
									
									// The page id may be on a later page of the likes
									GraphRequest next = response.getRequestForPagedResults(GraphResponse.PagingDirection.NEXT);
									if (result.equals("Unliked") && next != null)
									{
										// Reusing this same callback keeps the same pageId and
										// repeats the scan on the next page.
										next.setCallback(this);
										next.executeAsync();
										return;
									}
									
									// Save to the cache and send out a message
									likesCache.put(pageId, result);
									NativeBindings.SendNativeMessage("FACEBOOK_LIKES_UPDATED", pageId, result);
								}
							}
						}
					);
				likesRequest.executeAsync();
			} 
			result = "Unknown";
		} //if
		else
		{
			// Cached hit: returns the stored state, which may still be "Unknown" if a fetch is
			// running.
			result = likesCache.get(pageId);
		}

		return result;
	} //getLikeStatus
} //class
