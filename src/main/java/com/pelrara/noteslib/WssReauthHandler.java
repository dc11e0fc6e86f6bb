package com.pelrara.noteslib;

/**
 * Receives the engine's web socket re-authentication calls. Nothing here takes part in the
 * re-authentication itself; each call is traced.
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
