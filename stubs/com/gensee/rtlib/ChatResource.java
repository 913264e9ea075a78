package com.gensee.rtlib;

import android.content.Context;

/**
 * Stand-in for the Gensee SDK's chat resources, which no registry here serves. The vendor's chat
 * is not part of this stand-in, so there is nothing to set up.
 */
public class ChatResource {
	public static void initChatResource(Context context) {
	}
}
