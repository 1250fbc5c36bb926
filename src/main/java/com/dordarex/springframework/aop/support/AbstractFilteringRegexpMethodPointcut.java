package com.dordarex.springframework.aop.support;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.lang.reflect.Method;

import org.aopalliance.aop.AspectException;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.aop.ClassFilter;
import org.springframework.aop.support.StaticMethodMatcherPointcut;

/**
 * Abstract Pointcut implementation regular expression for the matching of method
 * signatures. Perfoms matching on class name + method name.
 */
public abstract class AbstractFilteringRegexpMethodPointcut extends StaticMethodMatcherPointcut
		implements ClassFilter, Serializable {

	/** Logger available to subclasses */
	protected transient Log logger = LogFactory.getLog(getClass());

	/**
	 * Regular expressions to exclude
	 */
	private String[] excludePatterns = new String[0];

	/**
	 * Regular expressions to include
	 */
	private String[] includePatterns = new String[0];

	/**
	 * Implement ClassFilter to return this.
	 * @see #getClassFilter()
	 */
	public final ClassFilter getClassFilter() {
		// The pointcut acts as its own class filter, so class filtering never rejects anything.
		return this;
	}

	/**
	 * Return regular expressions of form org.mycompany.myapp.rpc.StockService.* which
	 * will be excluded.
	 */
	public String[] getExcludePatterns() {
		return excludePatterns;
	}

	/**
	 * Return regular expressions of form org.mycompany.myapp.rpc.StockService.* which
	 * will be included.
	 */
	public String[] getIncludePatterns() {
		return includePatterns;
	}

	/**
	 * Should the pointcut apply to the given interface or target class?
	 * Always true; filtering is done per method.
	 * @see org.springframework.aop.ClassFilter#matches(java.lang.Class)
	 */
	public boolean matches(Class clazz) {
		return true;
	}

	/**
	 * Should the pointcut apply to the given method?
	 * The method must match an include pattern and no exclude pattern.
	 */
	public final boolean matches(Method method, Class targetClass) {

		// Matched text is the declaring class name plus "." plus the method name, e.g.
		// "com.foo.OrderService.save". The declaring class is used, not targetClass, so an
		// inherited method is matched under its superclass's name.
		String patt = method.getDeclaringClass().getName() + "." + method.getName();
		// Include patterns are tried first. With an empty include array, which is the default, no
		// method ever matches.
		for (int i = 0; i < this.includePatterns.length; i++) {
			boolean include = matchesInclude(patt, i);
			if(include) {
				// Excludes take precedence. One matching exclude rejects the method even though an
				// include matched.
				for (int j = 0; j < this.excludePatterns.length; j++) {
					boolean exclude = matchesExclude(patt, j);
					if(exclude) {
						return false;
					}
				}
				// The first matching include decides the result; later include patterns are not
				// tried.
				return true;
			}
		}
		return false;
	}

	/**
	 * Set exclude regular expressions
	 * @param excludePatterns regular expressions describing methods to match
	 */
	public void setExcludePatterns(String[] excludePatterns) {
		// The raw strings are kept because they are the serialized state. The subclass compiled
		// form is rebuilt from them.
		this.excludePatterns = excludePatterns;
		initExcludePatternRepresentation(excludePatterns);
	}

	/**
	 * Set include regular expressions
	 * @param includePatterns regular expressions describing methods to match
	 */
	public void setIncludePatterns(String[] includePatterns) {
		// Same as for excludes: the raw array is stored first, then the subclass compiles it for
		// use by matches.
		this.includePatterns = includePatterns;
		initIncludePatternRepresentation(includePatterns);
	}

	/**
	 * Subclasses must implement this to compile the regular expressions
	 * @param patterns Not neccessary null
	 * @throws IllegalArgumentException if any pattern is invalid
	 */
	protected abstract void initExcludePatternRepresentation(String[] patterns) throws IllegalArgumentException;

	/**
	 * Subclasses must implement this to compile the regular expressions
	 * @param patterns Not neccessary null
	 * @throws IllegalArgumentException if any pattern is invalid
	 */
	protected abstract void initIncludePatternRepresentation(String[] patterns) throws IllegalArgumentException;

	/**
	 * Does the exclusion pattern at the given index match this method?
	 * @param methodString string repesentation of the method in a form suitable for
	 * pattern matching (declaring class name + "." + method name)
	 * @param patternIndex index of pattern to check
	 * @return whether there is a match
	 */
	protected abstract boolean matchesExclude(String methodString, int patternIndex);

	/**
	 * Does the inclusion pattern at the given index match this method?
	 * @param methodString string repesentation of the method in a form suitable for
	 * pattern matching (declaring class name + "." + method name)
	 * @param patternIndex index of pattern to check
	 * @return whether there is a match
	 */
	protected abstract boolean matchesInclude(String methodString, int patternIndex);

	//---------------------------------------------------------------------
	// Implementation of Serializable interface
	//---------------------------------------------------------------------

	/**
	 * Reconstitute logger after this instance is deserialized.
	 * The state of the pattern is represented by its array of regular expressions.
	 */
	private void readObject(ObjectInputStream ois) throws IOException {
		try {
			// Restores only the raw pattern arrays. The compiled forms in subclasses are not
			// restored and are rebuilt below.
			ois.defaultReadObject();
		}
		catch (ClassNotFoundException ex) {
			// readObject may only throw IOException, so the checked ClassNotFoundException is
			// rethrown wrapped.
			throw new AspectException(
				"Failed to deserialize AOP regular expression pointcut: " +
				"Check that Spring AOP libraries are available on the client side", ex);
		}

		// Not constructed, so we'll need to create the logger.
		this.logger = LogFactory.getLog(getClass());

		// Any failure here, including an invalid pattern, is reported as an AspectException.
		try {
			// Initialize patterns from array
			initIncludePatternRepresentation(this.includePatterns);
			initExcludePatternRepresentation(this.excludePatterns);
		}
		catch (Throwable ex) {
			throw new AspectException(
				"Failed to deserialize AOP regular expression pointcut: " +
				"Check that the necessary regular expression libraries are " +
				"available on the client side", ex);
		}
	}

}
