/*
 * Prefixes the name with Hello and a space, so a name X gives Hello X.
 */
package example;

public class HelloImpl implements Hello {

	public String sayHello(String name) {
		return "Hello " + name;
	}

}
