/*
 * Checks that a method is advised only when its name matches some include pattern and no exclude
 * pattern, through the advisor on a proxy and directly through the JDK and Perl5 pointcuts. It
 * also checks that a malformed pattern is refused when set, and that a pointcut read back from
 * Java serialization matches as the original did.
 */
package com.dordarex.springframework.aop.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.aopalliance.intercept.MethodInterceptor;
import org.junit.Test;
import org.springframework.aop.framework.ProxyFactory;

public class FilteringRegexpMethodPointcutAdvisorTest {

	/**
	 * Matches all three Account methods, as each matched name holds Account followed by a dot.
	 */
	private static final String[] INCLUDE = { ".*Account\\..*" };

	/**
	 * Drops any method whose matched name holds a dot followed by get, here getBalance only.
	 */
	private static final String[] EXCLUDE = { ".*\\.get.*" };

	public interface Account {
		int getBalance();

		void deposit(int amount);

		void withdraw(int amount);
	}

	private static Method method(String name) throws Exception {
		// getBalance takes no arguments; deposit and withdraw take one int.
		return Account.class.getMethod(name, name.equals("getBalance") ? new Class[0] : new Class[] { int.class });
	}

	@Test
	public void onlyIncludedAndNotExcludedMethodsAreAdvised() {
		final List<String> advised = new ArrayList<String>();
		MethodInterceptor recorder = invocation -> {
			advised.add(invocation.getMethod().getName());
			return invocation.proceed();
		};
		ProxyFactory factory = new ProxyFactory(new Account() {
			public int getBalance() {
				return 7;
			}

			public void deposit(int amount) {
			}

			public void withdraw(int amount) {
			}
		});
		factory.addAdvisor(new FilteringRegexpMethodPointcutAdvisor(INCLUDE, EXCLUDE, recorder));
		Account account = (Account) factory.getProxy();

		account.deposit(1);
		// The excluded method still runs and returns 7, just without the recorder.
		assertEquals(7, account.getBalance());
		account.withdraw(1);

		// Only the two methods passing both filters were recorded, in call order.
		assertEquals(Arrays.asList("deposit", "withdraw"), advised);
	}

	@Test
	public void includePatternsAloneAreEnough() throws Exception {
		// No exclude patterns are set, so nothing is filtered out after the include match.
		FilteringRegexpMethodPointcutAdvisor advisor = new FilteringRegexpMethodPointcutAdvisor();
		advisor.setIncludePatterns(INCLUDE);

		assertTrue(advisor.getPointcut().getMethodMatcher().matches(method("getBalance"), Account.class));
	}

	@Test
	public void badPatternIsRefused() {
		AbstractFilteringRegexpMethodPointcut[] pointcuts = {
				new JdkFilteringRegexpMethodPointcut(), new Perl5FilteringRegexpMethodPointcut() };
		for (AbstractFilteringRegexpMethodPointcut pointcut : pointcuts) {
			try {
				// An unclosed group is invalid in both pattern syntaxes, so each pointcut must
				// throw when the pattern is set rather than when it is matched.
				pointcut.setIncludePatterns(new String[] { "(unclosed" });
				fail(pointcut.getClass().getName());
			}
			catch (IllegalArgumentException expected) {
			}
		}
	}

	@Test
	public void pointcutReadBackFromSerializationStillMatches() throws Exception {
		AbstractFilteringRegexpMethodPointcut[] pointcuts = {
				new JdkFilteringRegexpMethodPointcut(), new Perl5FilteringRegexpMethodPointcut() };
		for (AbstractFilteringRegexpMethodPointcut pointcut : pointcuts) {
			pointcut.setIncludePatterns(INCLUDE);
			pointcut.setExcludePatterns(EXCLUDE);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			new ObjectOutputStream(bytes).writeObject(pointcut);

			AbstractFilteringRegexpMethodPointcut copy = (AbstractFilteringRegexpMethodPointcut)
					new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();

			assertTrue(copy.matches(method("deposit"), Account.class));
			assertFalse(copy.matches(method("getBalance"), Account.class));
		}
	}

}
