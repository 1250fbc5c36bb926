/*
 * Before an intercepted call proceeds, this advice turns the call's arguments into text through
 * the subclass hook creteTextContent and writes that text to a file. The call then continues. Each
 * call gets a numeric id from a per-instance counter, and the id is passed to the hook and used in
 * the file name. Any failure while building or writing the text is only logged as a warning, so
 * the advised method still runs normally.
 */
package com.dordarex.springframework.aop.interceptor;

import java.io.FileOutputStream;
import java.io.PrintStream;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class ArgumentSerializationAdvice implements MethodInterceptor {

	private static Log log = LogFactory.getLog(XStreamArgumentSerializationAdvice.class);
	
	protected static String NEW_LINE = System.getProperty("line.separator");
	
	protected static String FILE_SEPARATOR = System.getProperty("file.separator");
	
	protected int idx = 1;
	
	protected String outputPath;

	public Object invoke(MethodInvocation mi) throws Throwable {
		
		String text = null;
		
		Object[] args = mi.getArguments();
		
		String methodName = mi.getMethod().getName();
		
		String className = mi.getMethod().getDeclaringClass().getSimpleName();
		
		// The id is taken before serialization, so a failed attempt still uses up a number.
		String id = nextInvocationId();
		
		try {
			text = creteTextContent(args, id); 
			
			log.debug("Xml string successfully generated");
			
			writeToFile(text, methodName, className, id);
			
			log.debug("Xml successfully stored");
		}
		catch(Exception e) {
			log.warn("Error while serializing method invocation", e);
		}
		
		return mi.proceed();
	}
	
	protected abstract String creteTextContent(Object[] args, String id) throws Exception;

	protected void writeToFile(String text, 
			String methodName, 
			String className,
			String id) throws Exception  {
		
		// The path has the form outputPath/Class_method_id.xml, e.g. OrderService_save_3.xml, so
		// outputPath must be set before the first call.
		FileOutputStream fosi = new FileOutputStream(this.outputPath + 
				FILE_SEPARATOR + className + "_" + methodName + "_" + id + ".xml");
		
		PrintStream ps = new PrintStream(fosi);
		ps.print(text);
		ps.flush();
		ps.close();
	}
	
	protected String getInvocationId() {
		return idx + "";
	}
	
	protected synchronized String nextInvocationId() {
		return (idx++) + "";
	}
	
	public void setOutputPath(String outputPath) {
		this.outputPath = outputPath;
	}


}
