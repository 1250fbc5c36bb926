package com.dordarex.springframework.aop.support;

import java.util.regex.PatternSyntaxException;

import org.apache.oro.text.regex.MalformedPatternException;
import org.apache.oro.text.regex.Pattern;
import org.apache.oro.text.regex.PatternMatcher;
import org.apache.oro.text.regex.Perl5Compiler;
import org.apache.oro.text.regex.Perl5Matcher;

/**
 * Jakarta ORO Perl5 implementation of filtering regular expression pointcut.
 */
public class Perl5FilteringRegexpMethodPointcut extends AbstractFilteringRegexpMethodPointcut {

	private static final long serialVersionUID = 8771678568465023498L;

	/**
	 * Patterns to exclude.
	 * Doesn't need to be serializable.
	 */
	private transient Pattern[] compiledExcludePatterns = new Pattern[0];

	/**
	 * Patterns to include.
	 * Doesn't need to be serializable.
	 */
	private transient Pattern[] compiledIncludePatterns = new Pattern[0];

	/**
	 * Matcher used by this class.
	 */
	private transient PatternMatcher matcher;

	/**
	 * Compiles the patterns.
	 * @see com.dordarex.springframework.aop.support.AbstractFilteringRegexpMethodPointcut#initExcludePatternRepresentation(java.lang.String[])
	 */
	protected void initExcludePatternRepresentation(String[] patterns) throws PatternSyntaxException {
		this.compiledExcludePatterns = new Pattern[patterns.length];
		Perl5Compiler compiler = new Perl5Compiler();
		for (int i = 0; i < patterns.length; i++) {
			try {
				// The compiler is local and new for each call. Each compiled pattern is stored at
				// the same index as its raw string.
				this.compiledExcludePatterns[i] = compiler.compile(patterns[i], Perl5Compiler.READ_ONLY_MASK);
			}
			catch (MalformedPatternException ex) {
				// Converted so callers see the IllegalArgumentException named by the abstract
				// contract. Only the message is carried over, not the cause.
				throw new IllegalArgumentException(ex.getMessage());
			}
		}
		// One matcher is shared by both match methods, whichever init runs first creates it. The
		// field is transient, so after deserialization it is recreated here when readObject calls
		// the init methods.
		if (this.matcher == null)
			this.matcher = new Perl5Matcher();
	}

	/**
	 * @see com.dordarex.springframework.aop.support.AbstractFilteringRegexpMethodPointcut#initIncludePatternRepresentation(java.lang.String[])
	 */
	protected void initIncludePatternRepresentation(String[] patterns) throws PatternSyntaxException {
		this.compiledIncludePatterns = new Pattern[patterns.length];
		Perl5Compiler compiler = new Perl5Compiler();
		for (int i = 0; i < patterns.length; i++) {
			try {
				this.compiledIncludePatterns[i] = compiler.compile(patterns[i], Perl5Compiler.READ_ONLY_MASK);
			}
			catch (MalformedPatternException ex) {
				throw new IllegalArgumentException(ex.getMessage());
			}
		}
		if (this.matcher == null)
			this.matcher = new Perl5Matcher();
	}

	/**
	 * Try to match the string with a compiled pattern.
	 * @param methodString method pattern in a form suitable for matching
	 * @param patternIndex index of pattern from the source
	 */
	protected boolean matchesExclude(String methodString, int patternIndex) {
		// ORO matches() requires the whole string to match, not just a substring.
		boolean matched = this.matcher.matches(methodString, this.compiledExcludePatterns[patternIndex]);
		if (logger.isDebugEnabled()) {
			logger.debug("Candidate is [" + methodString + "]; exclude pattern is [" +
					this.compiledExcludePatterns[patternIndex].getPattern() +
					"]; matched=" + matched);
		}
		return matched;
	}

	/**
	 * Try to match the string with a compiled pattern.
	 * @param methodString method pattern in a form suitable for matching
	 * @param patternIndex index of pattern from the source
	 */
	protected boolean matchesInclude(String methodString, int patternIndex) {
		// Whole-string match against the include pattern at the same index as the raw include
		// array.
		boolean matched = this.matcher.matches(methodString, this.compiledIncludePatterns[patternIndex]);
		if (logger.isDebugEnabled()) {
			logger.debug("Candidate is [" + methodString + "]; include pattern is [" +
					this.compiledIncludePatterns[patternIndex].getPattern() +
					"]; matched=" + matched);
		}
		return matched;
	}

}
