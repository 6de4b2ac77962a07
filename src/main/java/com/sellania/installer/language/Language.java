/*
 * Looks up installer texts in the messages_installation resource bundle, which is loaded once for
 * the default locale when the class initializes, and fills numbered placeholders in them.
 */
package com.sellania.installer.language;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Language
{
	
	private static final String BUNDLE_NAME = "com.sellania.installer.language.messages_installation";
	
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);
	
	
	private Language()
	{
		
	}
	
	public static Locale getLocale()
	{
		return RESOURCE_BUNDLE.getLocale();
	}
	
	public static String getString(String key, String ...data)
	{
		try
		{
			// A missing key skips to the catch and gives the key wrapped in exclamation marks:
			// "abc" gives "!abc!". Argument i is first tried as a bundle key, and that text or the
			// raw argument replaces every "{i}". A null argument leaves its placeholder as
			// written.
			String resolved = RESOURCE_BUNDLE.getString(key);
			for (int i = 0 ; i < data.length ; i++)
			{
				if (data[i] != null)
				{
					String subdata = data[i];
					String replace_key = "{" + i + "}";
					String resolved_data = subdata;
					try
					{
						resolved_data = RESOURCE_BUNDLE.getString(subdata);
					}
					catch (MissingResourceException e)
					{
						
					}
					resolved = resolved.replace(replace_key, resolved_data);
				}
			}
			return resolved;
		} catch (MissingResourceException e)
		{
			return '!' + key + '!';
		}
	}
}
