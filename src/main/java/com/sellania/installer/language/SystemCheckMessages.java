/*
 * Resolves system check texts from the messages_systemcheck bundle, loaded once at class
 * initialization, and substitutes "{0}", "{1}" and so on with arguments that are first tried as
 * bundle keys themselves.
 */
package com.sellania.installer.language;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class SystemCheckMessages
{	
	
	private static final String BUNDLE_NAME = "com.sellania.installer.language.messages_systemcheck";
	
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);


	private SystemCheckMessages()
	{

	}

	public static String getString(String key)
	{
		// The empty array makes the loop a no-op, so this returns the plain bundle text, or
		// "!key!" if the key is missing.
		return getString(key, new String[0]);
	}
	
	public static String getString(String key, String ...data)
	{
		try
		{
			String resolved = RESOURCE_BUNDLE.getString(key);
			for (int i = 0 ; i < data.length ; i++)
			{
				String subdata = data[i];
				String replace_key = "{" + i + "}";
				String resolved_data = subdata;
				try
				{
					resolved_data = RESOURCE_BUNDLE.getString(subdata);
				}
				catch (MissingResourceException e)
				{}
				resolved = resolved.replace(replace_key, resolved_data);
			}
			return resolved;
		} catch (MissingResourceException e)
		{
			return '!' + key + '!';
		}
	}
}
