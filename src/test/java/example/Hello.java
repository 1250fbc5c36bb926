/*
 * Greeting service the examples export over HTTP and tests proxy.
 */
package example;

public interface Hello {

	String sayHello(String name);

}
