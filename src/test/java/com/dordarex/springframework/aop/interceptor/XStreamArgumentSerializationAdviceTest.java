/*
 * Checks that XStreamArgumentSerializationAdvice writes each call's arguments as XML to a new
 * numbered file in the output path, and that the call still runs when the file cannot be written.
 */
package com.dordarex.springframework.aop.interceptor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.aop.framework.ProxyFactory;

public class XStreamArgumentSerializationAdviceTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	public interface Mover {
		int move(Point point, int by);
	}

	public static class Point {
		int x;

		Point(int x) {
			this.x = x;
		}
	}

	private Mover proxy(File outputPath) throws Exception {
		XStreamArgumentSerializationAdvice advice = new XStreamArgumentSerializationAdvice();
		advice.setOutputPath(outputPath.getPath());
		// The alias makes a Point argument appear as a point element instead of under its class
		// name.
		advice.setAliases(Collections.singletonMap("point", Point.class.getName()));
		advice.afterPropertiesSet();
		ProxyFactory factory = new ProxyFactory(new Mover() {
			public int move(Point point, int by) {
				return point.x + by;
			}
		});
		factory.addAdvice(advice);
		return (Mover) factory.getProxy();
	}

	private String read(String name) throws Exception {
		return new String(Files.readAllBytes(new File(folder.getRoot(), name).toPath()), "UTF-8");
	}

	@Test
	public void writesEachCallsArgumentsToNumberedFile() throws Exception {
		Mover mover = proxy(folder.getRoot());

		assertEquals(5, mover.move(new Point(2), 3));
		mover.move(new Point(7), 1);

		// Files are named by interface, method and call count, starting at 1 for the first call.
		String first = read("Mover_move_1.xml");
		assertTrue(first, first.startsWith("<point>\n  <x>2</x>\n</point>"));
		assertTrue(first, first.contains("<int>3</int>"));
		assertTrue(read("Mover_move_2.xml").contains("<x>7</x>"));
	}

	@Test
	public void callStillRunsWhenFileCannotBeWritten() throws Exception {
		// The directory named missing does not exist, so writing fails; the call still returns 2 +
		// 3 = 5 and nothing is created under the root.
		Mover mover = proxy(new File(folder.getRoot(), "missing"));

		assertEquals(5, mover.move(new Point(2), 3));
		assertEquals(0, folder.getRoot().list().length);
	}

}
