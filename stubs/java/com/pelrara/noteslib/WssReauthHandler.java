package com.pelrara.noteslib;

/**
 * Stand-in for the sign-in that a WSS re-authentication asks of the user, which is not rebuilt
 * here: it receives the engine's two re-authentication calls and traces each of them.
 */
enum WssReauthHandler
{
	INSTANCE;

	void onReauthNeeded()
	{
		Trace.finerIfEnabled("WssReauthHandler::onReauthNeeded", "re-authentication needed");
	}

	void onReauthComplete(int result)
	{
		Trace.finerIfEnabled("WssReauthHandler::onReauthComplete", "result=" + result);
	}
}
