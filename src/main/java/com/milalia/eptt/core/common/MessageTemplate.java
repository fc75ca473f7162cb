/*
 * Defines a fill-in message template: an id, a name, template text and an array of typed
 * variables. Each Variable subclass keeps its own value and limits, sets its type code in its
 * constructor, checks the value in validate() and renders it in toString(). clone() on the
 * template duplicates the strings and calls clone() on every variable, so a copy can be filled in
 * without touching the original's definition.
 */
package com.milalia.eptt.core.common;

import java.text.SimpleDateFormat;
import java.util.Date;

public class MessageTemplate
{
	/**
	 * type holds one of the TYPE_ codes and is set by each subclass constructor.
	 */
	public abstract static class Variable
	{
		public static final int TYPE_STRING = 0;
		public static final int TYPE_INT = 1;
		public static final int TYPE_DECIMAL = 2;
		public static final int TYPE_ENUM = 3;
		public static final int TYPE_DATE = 4;
		public static final int TYPE_TIME = 5;
		
		protected int type;
		public String name;
		public String hint;
		
		public abstract boolean validate();
		
		@Override
		public abstract String toString();
		
		public abstract Variable clone();
		
	}
	
	public static final class StringVariable extends Variable
	{
		public int min;
		public int max;
		public String value;
		
		public StringVariable()
		{
			super();
			type = TYPE_STRING;
		}
		@Override
		public final boolean validate()
		{
			// Length bounds are inclusive: with min 1 and max 5, "abc" passes and "" fails. value
			// must be non-null.
			return ((value.length() >= min) && (value.length() <= max));
		}
		@Override
		public final String toString()
		{
			return value;
		}
		@Override
		public final Variable clone()
		{
			// Copies the definition (name, hint, bounds) but not value, which starts at null; the
			// Integer, Decimal and Enumeration clones likewise leave value at its default.
			StringVariable variable = new StringVariable();
			variable.type = type;
			variable.name = name == null ? null : new String(name);
			variable.hint = hint == null ? null : new String(hint);
			variable.min = min;
			variable.max = max;
			
			return variable;
		}
	}
	public static final class IntegerVariable extends Variable
	{
		public int min;
		public int max;
		public int value;
		
		public IntegerVariable()
		{
			super();
			type = TYPE_INT;
		}
		@Override
		public final boolean validate()
		{
			// Inclusive range: with min 0 and max 10, both 0 and 10 pass, and 11 fails.
			return ((value >= min) && (value <= max));
		}
		@Override
		public final String toString()
		{
			return Integer.toString(value);
		}
		@Override
		public final Variable clone()
		{
			IntegerVariable variable = new IntegerVariable();
			variable.type = type;
			variable.name = name == null ? null : new String(name);
			variable.hint = hint == null ? null : new String(hint);
			variable.min = min;
			variable.max = max;
			
			return variable;
		}
	}
	public static final class DecimalVariable extends Variable
	{
		public float min;
		public float max;
		public int decimals;
		public float value;
		
		public DecimalVariable()
		{
			super();
			type = TYPE_DECIMAL;
		}
		@Override
		public final boolean validate()
		{
			return ((value >= min) && (value <= max));
		}
		@Override
		public final String toString()
		{
			// The pattern is built from decimals, e.g. decimals 2 and value 3.14159 give "%.2f"
			// and "3.14"; String.format uses the default locale, so the decimal separator can
			// differ.
			return String.format("%." + this.decimals + "f", this.value);
		}
		@Override
		public final Variable clone()
		{
			DecimalVariable variable = new DecimalVariable();
			variable.type = type;
			variable.name = name == null ? null : new String(name);
			variable.hint = hint == null ? null : new String(hint);
			variable.min = min;
			variable.max = max;
			variable.decimals = decimals;
			
			return variable;
		}
	}
	public static final class EnumerationVariable extends Variable
	{
		public String[] values;
		public String value;
		
		public EnumerationVariable()
		{
			super();
			type = TYPE_ENUM;
		}
		@Override
		public final boolean validate()
		{
			// True only when value equals a non-null entry; null entries are skipped, and a null
			// value never matches. values itself must be non-null.
			for (int i = 0;i < this.values.length; i++)
			{
				if (this.values[i] == null) continue;
				if (this.values[i].equals(this.value)) return true;
			}
			return false;
		}
		@Override
		public final String toString()
		{
			return value;
		}
		public final Variable clone()
		{
			EnumerationVariable variable = new EnumerationVariable();
			variable.type = type;
			variable.name = name == null ? null : new String(name);
			variable.hint = hint == null ? null : new String(hint);
			if (values != null)
			{
				variable.values = new String[values.length];
				for (int i = 0; i < variable.values.length; i++)
				{
					// new String requires every entry to be non-null here, although validate
					// tolerates null entries.
					variable.values[i] = new String(values[i]);
				}
			} else
			{
				variable.values = null;
			}
			
			return variable;
		}
	}
	public static final class DateVariable extends Variable
	{
		public String format;
		public Date date;
		
		public DateVariable()
		{
			super();
			type = TYPE_DATE;
		}
		@Override
		public final boolean validate()
		{
			// No check is made; a bad format or date only shows up as "ERROR" in toString.
			return true;
		}
		@Override
		public final String toString()
		{
			String value = "ERROR";
			try {
				// Any exception, such as a null or invalid pattern or a null date, yields "ERROR".
				value = new SimpleDateFormat(format).format(date);
			} catch (Exception e) {}
			return value;
		}
		public final Variable clone()
		{
			DateVariable variable = new DateVariable();
			variable.type = type;
			variable.name = name == null ? null : new String(name);
			variable.hint = hint == null ? null : new String(hint);
			variable.format = format == null ? null : new String(format);
			// The date is cloned, so, unlike the String, Integer, Decimal and Enumeration kinds,
			// the current value carries into the copy.
			variable.date = date != null ? (Date)date.clone() : null;
			
			return variable;
		}
	}
	public static final class TimeVariable extends Variable
	{
		public String format;
		public Date date;
		
		public TimeVariable()
		{
			super();
			type = TYPE_TIME;
		}
		@Override
		public final boolean validate()
		{
			return true;
		}
		@Override
		public final String toString()
		{
			String value = "ERROR";
			try {
				// Same formatting and "ERROR" fallback as DateVariable.
				value = new SimpleDateFormat(format).format(date);
			} catch (Exception e) {}
			return value;
		}
		public final Variable clone()
		{
			TimeVariable variable = new TimeVariable();
			variable.type = type;
			variable.name = name == null ? null : new String(name);
			variable.hint = hint == null ? null : new String(hint);
			variable.format = format == null ? null : new String(format);
			variable.date = date != null ? (Date)date.clone() : null;
			
			return variable;
		}
	}
	
	
	public int id;
	public String name;
	public String template;
	public Variable[] variables;
	
	public MessageTemplate clone()
	{
		MessageTemplate template = new MessageTemplate();
		template.id = id;
		template.name = name == null ? null : new String(name);
		template.template = this.template == null ? null : new String(this.template);
		if (this.variables != null)
		{
			int count = this.variables.length;
			template.variables = new Variable[count];
			for (int i = 0; i < count; i++)
			{
				// Every entry of variables must be non-null; each is copied through its own
				// clone().
				template.variables[i] = this.variables[i].clone();
			}
		} else
		{
			template.variables = null;
		}
		return template;
	}
}
