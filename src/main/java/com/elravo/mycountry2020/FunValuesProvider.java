/*
 * Supplies the fixed keys, server host and game version that FunHelper packs into the service
 * Settings, plus the player level that FunHelper.SetLevel writes into mLevel.
 */
package com.elravo.mycountry2020;

import com.elravo.fzmobile.service.GameValuesProvider;

import java.net.URI;

public class FunValuesProvider implements GameValuesProvider
{

	public FunValuesProvider ()
	{}
	
	@Override
	public String getConsumerKey() {
		return ReferalIds.ID_FUNZAY_ID;
	}

	@Override
	public String getConsumerSecret() {
		return ReferalIds.ID_FUNZAY_SECRET;
	}

	@Override
	public String getCustomGcmSenderID() 
	{
		return "";
	}
	
	@Override
	public String getGameVersion() {
		return "6.03.9536";
	}

	@Override
	public String getPlayerLevel() {
		// Returns mLevel as a decimal string, which is "0" until a level is set.
		return ""+mLevel;
	}
	
	public int mLevel = 0;

	@Override
	public URI getHost() {
		return URI.create(ReferalIds.ID_FUNZAY_SERVER);
	}

	@Override
	public boolean isDebugMode() {
		return false;
	}

	@Override
	public boolean isGcmEnabled() {
		return true;
	}

}
