package com.dordarex.springframework.aop.support;

import java.io.IOException;
import java.io.ObjectInputStream;

import org.aopalliance.aop.Advice;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.aop.Pointcut;
import org.springframework.aop.support.AbstractPointcutAdvisor;

/**
 * Advisor implementation that can apply any AOP Alliance advice.
 */
public class FilteringRegexpMethodPointcutAdvisor extends AbstractPointcutAdvisor {

	private static final long serialVersionUID = 1442424690011759077L;

	protected transient Log logger = LogFactory.getLog(getClass());

	/**
	 * Patterns to exclude.
	 */
	private String[] excludePatterns = new String[0];

	/**
	 * Patterns to include.
	 */
	private String[] includePatterns = new String[0];

	/**
	 * Lazily created pointcut.
	 */
	private AbstractFilteringRegexpMethodPointcut pointcut;

	/**
	 * Create filtering regular expression pointcut. Advice may be later added.
	 */
	public FilteringRegexpMethodPointcutAdvisor() {
	}

	/**
	 * Create filtering regular expression pointcut with the given advice.
	 * Pattern still needs to be set before using Pointcut.
	 * @param advice Advice
	 */
	public FilteringRegexpMethodPointcutAdvisor(Advice advice) {
		// Patterns are still empty here and must be set before getPointcut is first called.
		setAdvice(advice);
	}

	/**
	 * Create filtering regular expression pointcut with the given advice and patterns.
	 * @param includePatterns Patterns to include
	 * @param excludePatterns Patterns to exclude
	 * @param advice Advice
	 */
	public FilteringRegexpMethodPointcutAdvisor(String[] includePatterns, String[] excludePatterns, Advice advice) {
		// Patterns are only stored at this point. They are compiled on the first getPointcut call.
		setIncludePatterns(includePatterns);
		setExcludePatterns(excludePatterns);
		setAdvice(advice);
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
	 * @see PointcutAdvisor#getPointcut()
	 */
	public synchronized Pointcut getPointcut() {
		// The pointcut is built once, on the first request. Setter calls made afterwards do not
		// reach it. The method is synchronized so that concurrent first calls create only one
		// pointcut.
		if (pointcut == null) {
			pointcut = createPointcut();
			// Patterns are passed after createPointcut so that the subclass compiles them.
			pointcut.setIncludePatterns(includePatterns);
			pointcut.setExcludePatterns(excludePatterns);
		}
		return pointcut;
	}

	/**
	 * Set regular expressions defining methods to exclude.
	 * Must be configured before the pointcut is first requested.
	 * @param excludePatterns
	 */
	public void setExcludePatterns(String[] excludePatterns) {
		this.excludePatterns = excludePatterns;
	}

	/**
	 * Set regular expressions defining methods to include.
	 * Must be configured before the pointcut is first requested.
	 * @param includePatterns
	 */
	public void setIncludePatterns(String[] includePatterns) {
		this.includePatterns = includePatterns;
	}

	/**
	 * Subclasses can override this to create a different pointcut.
	 * Gets called on the first call of getPointcut(), before the
	 * patterns are set on the pointcut.
	 * @return the new pointcut
	 */
	protected AbstractFilteringRegexpMethodPointcut createPointcut() {
		// Called only from getPointcut, while its lock is held.
		logger.debug("Creating JdkFilteringRegexpMethodPointcut");
		return new JdkFilteringRegexpMethodPointcut();
	}

	/**
	 * Reconstitute logger after this instance is deserialized.
	 */
	private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
		ois.defaultReadObject();
		this.logger = LogFactory.getLog(getClass());
	}

}
