/*
 * Routes native GOOGLE_GAME_SERVICES messages to the HorqueSKUActivity passed to attach, which
 * keeps the sign-in state and the client. Sign-in, sign-out and auth code calls go straight to the
 * activity, and queries answer through NativeBindings.PostNativeResult. Achievement, score, screen
 * and video messages act only when isSignedIn is true and otherwise do nothing and send no reply.
 * Screens are launched with request code 666, and onActivityResult disconnects when one of them
 * returns 10001. attach must run before any message because every branch dereferences the
 * activity.
 */
package com.privera.android.horque.thirdparty;

import android.content.Intent;
import android.os.Bundle;

import com.privera.android.horque.HorqueSKUActivity;
import com.privera.android.horque.NativeBindings;
import com.privera.android.horque.NativeMessageHandler;

public class GooglePlayGamesPlugin implements NativeMessageHandler
{
    private HorqueSKUActivity activity = null;
    
	/**
	 * Stores the activity and registers this handler; handleMessage, onActivityResult and detach
	 * all use the stored activity.
	 */
	public void attach(HorqueSKUActivity activity)
	{
		this.activity = activity;
		this.activity.addMessageHandler(this);
	}
	
	public void detach()
	{
		this.activity.removeMessageHandler(this);
	}
	
	/**
	 * Only the pair of request code 666 and result 10001 has an effect; every other result is
	 * ignored.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
		log("********ONACTIVITYRESULT: " + requestCode + ", " + resultCode);
		
		// 10001: the games UI reports that a reconnect is required
		if (requestCode == 666 && resultCode == 10001)
		{
			log("********DISCONNECTING");
			activity.disconnect();
		}
	}
	
	@Override
	public boolean handleMessage(Bundle params)
	{
		// Starts as true and is set to false only in the final else, so every listed message
		// counts as handled even when sign-in checks skip its work.
		boolean handled = true;
		String what = params.getString("what");
		
		if(what.equals("GOOGLE_GAME_SERVICES_AUTO_SIGN_IN"))
		{
			log("AUTO SIGN IN");
			
			activity.autoSignIn();
		}
		else if(what.equals("GOOGLE_GAME_SERVICES_REFRESH_AUTH_CODE"))
		{
			log("REFRESH AUTH CODE");
			
			// The value from refreshAuthCode is posted back unchanged.
			NativeBindings.PostNativeResult(activity.refreshAuthCode());
		}
		else if(what.equals("GOOGLE_GAME_SERVICES_SIGN_IN"))
		{
			log("SIGN IN");
			
			activity.signIn();
		}
		else if(what.equals("GOOGLE_GAME_SERVICES_SIGN_OUT"))
		{
			log("SIGN OUT");
			
			activity.signOut();
		}
		else if(what.equals("GOOGLE_GAME_SERVICES_IS_SIGNED_IN"))
		{
			log("IS SIGNED IN");
			
			boolean signedIn = activity.isSignedIn();
			
			if(signedIn)
			{
				log("SIGNED IN");
			}
			
			NativeBindings.PostNativeResult(signedIn);
		}
		else if(what.equals("GOOGLE_GAME_SERVICES_UPDATE_ACHIEVEMENT"))
		{
			log("UPDATE ACHIEVEMENT");
			
			if(activity.isSignedIn())
			{
				log("CONNECTED");
				
				// arg1 is a progress fraction; only values of 1.0 or more lead to the call below,
				// so 0.5 does nothing and no partial progress is sent.
				if(params.getFloat("arg1") >= 1.0)
				{
					String id = params.getString("arg0");
					// unlock achievement
					com.google.android.gms.games.b.h.a(activity.getClient(),id);
					log(id + " UNLOCKED");
				}
			}
		}
		else if(what.equals("GOOGLE_GAME_SERVICES_SUBMIT_SCORE"))
		{
			log("UPDATE SCORE");
			
			if(activity.isSignedIn())
			{
				log("CONNECTED");
				
				float score = params.getFloat("arg1");
				
				// Scores below 1.0 are dropped; the cast truncates, so 12.9 is submitted as 12.
				if(score >= 1.0)
				{
					String id = params.getString("arg0");
					int scoreInt = (int)score;
					// submit score
					com.google.android.gms.games.b.k.a(activity.getClient(), id, scoreInt);
					
					log(id + ": " + score + " SUBMITTED");
				}
			}
		}
		else if(what.equals("GOOGLE_GAME_SERVICES_SHOW_ACHIEVEMENTS"))
		{
			log("SHOW ACHIEVEMENTS");
			
			if(activity.isSignedIn())
			{
				log("CONNECTED");
				
				// show achievements screen
				activity.startActivityForResult(com.google.android.gms.games.b.h.a(activity.getClient()), 666);
			}
		}
		else if(what.equals("GOOGLE_GAME_SERVICES_SHOW_LEADERBOARDS"))
		{
			log("SHOW LEADERBOARDS");
			
			if(activity.isSignedIn())
			{
				log("CONNECTED");
				
				// show leaderboard screen
				activity.startActivityForResult(com.google.android.gms.games.b.k.a(activity.getClient()), 666);
			}
		}
		else if(what.equals("GOOGLE_GAME_SERVICES_SHOW_LEADERBOARD"))
		{
			log("SHOW LEADERBOARD");
			
			if(activity.isSignedIn())
			{
				log("CONNECTED");
				
				String id = params.getString("arg0");
				// show leaderboard screen
				activity.startActivityForResult(com.google.android.gms.games.b.k.a(activity.getClient(), id), 666);
			}
		}
		else if(what.equals("GOOGLE_GAME_SERVICES_START_VID_REC"))
		{
			if(activity.isSignedIn())
			{
				if (com.google.android.gms.games.b.v.b(activity.getClient()))
				{
					Intent intent = com.google.android.gms.games.b.v.a(activity.getClient());
					// Request code 777 matches no branch in onActivityResult.
					activity.startActivityForResult(intent, 777);
				}
			}
		}
		else
		{
			handled = false;
		}
		
		return handled;
	}
	
	void log(String message)
	{
	}
}
