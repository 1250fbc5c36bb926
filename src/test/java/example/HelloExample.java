package example;

import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Serves HelloImpl from an embedded Jetty through ServiceExporter, then calls it over HTTP.
 */
public class HelloExample {

	public static void main(String[] args) {
		ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("example/hello-context.xml");
		try {
			Hello hello = (Hello) context.getBean("helloClient");
			System.out.println(hello.sayHello("Ann"));
			System.out.println(hello.sayHello("Bob"));
		}
		finally {
			context.close();
		}
	}

}
