package com.galvarex;

/**
 * Handed to an event's listeners; the first one that handles it absorbs it, so the sender can
 * tell whether anything did.
 */
public class MabEventMessage<T>
{
	private boolean absorbed = false;

	public void absorbMessage()
	{
		absorbed = true;
	}

	public boolean wasAbsorbed()
	{
		return absorbed;
	}
}
