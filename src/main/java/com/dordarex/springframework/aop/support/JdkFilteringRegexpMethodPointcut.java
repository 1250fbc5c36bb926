/*
 * Compiles the include and exclude regular expressions with java.util.regex and tests a method
 * string against one compiled pattern, chosen by index, for the abstract base class. The base
 * class calls the two init methods from its pattern setters and again after deserialization,
 * because the compiled arrays are transient and are not serialized. Its matches loop then calls
 * matchesInclude and matchesExclude with indices into its raw pattern arrays, so each compiled
 * array must stay parallel to its source array.
 */
package com.dordarex.springframework.aop.support;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * JDK regular expressions implementation of filtering regular expression method pointcut.
 */
public class JdkFilteringRegexpMethodPointcut extends AbstractFilteringRegexpMethodPointcut {


	private static final long serialVersionUID = -7069391180246582365L;

	/**
	 * Patterns to exclude.
	 * Compiled expression.
	 */
	private transient Pattern[] compiledExcludePatterns = new Pattern[0];

	/**
	 * Patterns to include.
	 * Compiled expression.
	 */
	private transient Pattern[] compiledIncludePatterns = new Pattern[0];

	/**
	 * Compile patterns.
	 * @see com.dordarex.springframework.aop.support.AbstractFilteringRegexpMethodPointcut#initExcludePatternRepresentation(java.lang.String[])
	 */
	protected void initExcludePatternRepresentation(String[] patterns) throws PatternSyntaxException {
		// Sized to the source array so that slot i holds the compiled form of patterns[i]; an
		// empty source gives an empty array.
		this.compiledExcludePatterns = new Pattern[patterns.length];
		for (int i = 0; i < patterns.length; i++) {
			// An invalid expression throws PatternSyntaxException, which is an
			// IllegalArgumentException, out through the calling setter.
			this.compiledExcludePatterns[i] = Pattern.compile(patterns[i]);
		}
	}
	/**
	 * Compile patterns.
	 * @see com.dordarex.springframework.aop.support.AbstractFilteringRegexpMethodPointcut#initIncludePatternRepresentation(java.lang.String[])
	 */
	protected void initIncludePatternRepresentation(String[] patterns) throws PatternSyntaxException {
		this.compiledIncludePatterns = new Pattern[patterns.length];
		for (int i = 0; i < patterns.length; i++) {
			this.compiledIncludePatterns[i] = Pattern.compile(patterns[i]);
		}
	}

	/**
	 * @see com.dordarex.springframework.aop.support.AbstractFilteringRegexpMethodPointcut#matchesExclude(java.lang.String, int)
	 */
	protected boolean matchesExclude(String methodString, int patternIndex) {
		Matcher matcher = this.compiledExcludePatterns[patternIndex].matcher(methodString);
		// matches() needs the whole string to match: for "a.b.StockService.getQuote", ".*\.get.*"
		// matches but "get.*" does not.
		boolean matched = matcher.matches();
		// The guard skips building the message string when debug logging is off.
		if (logger.isDebugEnabled()) {
			logger.debug("Candidate is [" + methodString + "]; pattern is [" +
					this.compiledExcludePatterns[patternIndex].pattern() + "]; matched=" + matched);
		}
		return matched;
	}

	/**
	 * @see com.dordarex.springframework.aop.support.AbstractFilteringRegexpMethodPointcut#matchesInclude(java.lang.String, int)
	 */
	protected boolean matchesInclude(String methodString, int patternIndex) {
		Matcher matcher = this.compiledIncludePatterns[patternIndex].matcher(methodString);
		boolean matched = matcher.matches();
		if (logger.isDebugEnabled()) {
			logger.debug("Candidate is [" + methodString + "]; pattern is [" +
					this.compiledIncludePatterns[patternIndex].pattern() + "]; matched=" + matched);
		}
		return matched;
	}

}
