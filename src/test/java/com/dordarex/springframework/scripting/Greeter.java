/*
 * Interface the scripted mocks implement, covering string, null, array and boolean results and a
 * checked exception.
 */
package com.dordarex.springframework.scripting;

import java.io.IOException;

public interface Greeter {

	String sayHello(String name);

	String refuse(String why) throws IOException;

	Object nothing();

	int count(String[] names);

	boolean same(String first, String second);

}
