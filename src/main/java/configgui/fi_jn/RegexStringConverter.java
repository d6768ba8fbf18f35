/*
 * A JavaFX StringConverter that checks distribution text against three forms, U(a,b), N(m,s) with
 * an optional ",x,y" tail, and Exp(m,n). It passes a match through and turns anything else into
 * "U(0,0)".
 */
package configgui.fi_jn;

import javafx.util.StringConverter;

public class RegexStringConverter extends StringConverter<String>
{
	String regexUniformDist = ("U\\(" + "(\\d*)" + "(\\p{Blank})*," + "(\\p{Blank})*" + "(\\d*)" + "\\)");

	/**
	 * Fractions are allowed only in the first two numbers, so "N(1.5, 2)" and "N(1,2,3,4)" match
	 * while "N(,2)" does not.
	 */
	String regexNormalDist = ("N\\(" + "(\\d+)" + "(\\.\\d+)?" + "(\\p{Blank})*," + "(\\p{Blank})*" + "(\\d+)"
			+ "(\\.\\d+)?" + "(\\p{Blank})*" + "(,(\\p{Blank})*" + "(\\d+)" + "(\\p{Blank})*," + "(\\p{Blank})*"
			+ "(\\d+)" + "(\\p{Blank})*)?\\)");

	String regexExpDist = ("Exp\\(" + "(\\d+)" + "(\\.\\d+)?" + "(\\p{Blank})*," + "(\\p{Blank})*" + "(\\d+)" + "\\)");

	@Override
	public String toString(String object)
	{
		if (object == null)
		{
			return null;
		}

		// Only toString trims and maps blank to null. fromString returns "" for null and tests the
		// untrimmed text, so " U(1,2)" becomes "U(1,2)" here but "U(0,0)" there.
		object = object.trim();

		if (object.length() < 1)
		{
			return null;
		}

		if (object.matches(regexUniformDist) || object.matches(regexNormalDist) || object.matches(regexExpDist))
		{
			return (object);
		}
		// Default U(0,0)
		return ("U(0,0)");

	}

	@Override
	public String fromString(String string)
	{
		if (string == null)
		{
			return ("");
		}

		if (string.matches(regexUniformDist) || string.matches(regexNormalDist) || string.matches(regexExpDist))
		{
			return (string);
		}
		// Default U(0,0)
		return ("U(0,0)");
	}
}
