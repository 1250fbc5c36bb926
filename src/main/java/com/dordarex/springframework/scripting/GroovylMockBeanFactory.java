/*
 * Runs the scripted mock on a Groovy shell over one shared Binding. Bound objects, per-call
 * arguments and service-method closures are all binding variables, so the call text that invoke
 * evaluates finds them there. Closures the init script did not assign get a stub returning null,
 * and a socket server on the configured port evaluates remote lines in the same shell.
 */
package com.dordarex.springframework.scripting;

import bsh.EvalError;

import groovy.lang.Binding;
import groovy.lang.GroovyShell;
import groovy.ui.GroovySocketServer;

import java.lang.reflect.Method;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GroovylMockBeanFactory extends AbstractScriptedMockFactoryBean {
	
	static final Log log = LogFactory.getLog(GroovylMockBeanFactory.class);
	
	private Binding binding;
	private GroovyShell interpreter;
	
	@Override
	public void initShell() throws Exception {
		binding = new Binding();
		// Building the shell on this binding lets scripts read bound variables, and top-level
		// assignments in evaluated scripts land in the binding, where the stub check looks.
		interpreter = new GroovyShell(binding);
	}
	
	@Override
	protected void initDefaultMethodImpl() throws Exception {
		for(Method method : serviceInterface.getMethods()) {
			String scriptMethodName = getScriptedMethodName(method);
			// only methods not defined by the init script get a default implementation
			if(binding.getVariables().get(scriptMethodName) == null) {
				StringBuilder scriptMethodBody = new StringBuilder(scriptMethodName);
				scriptMethodBody.append(" = { ");
				if(method.getParameterTypes().length > 0) {
					int argIdx = 0;
					for(Class type : method.getParameterTypes()) {
						scriptMethodBody.append(type.getSimpleName()).append(" ");
						// For find(String, int) the stub text is find_String_int = { String
						// _arg0,int _arg1 -> return null; }; with no parameters it is { -> return
						// null; }.
						scriptMethodBody.append("_arg").append(argIdx++).append(",");
					}
					scriptMethodBody.deleteCharAt(scriptMethodBody.length()-1);
				}
				scriptMethodBody.append(" -> ");
				if(method.getReturnType() != null) {
					scriptMethodBody.append(" return null; ");					
				}
				scriptMethodBody.append("};");
				log.debug("adding method '"+scriptMethodBody+"'");
				evalScript(scriptMethodBody.toString());
			}
		}		
	}

	@Override
	protected void initRemoteHooks() throws Exception {
		// each line sent to the port is evaluated in the mock's own binding
		new GroovySocketServer(interpreter, false, "evaluate(line)", true, port);
	}
	
	@Override
	protected void unbindAllObjects() throws Exception {
		for(Object name : binding.getVariables().keySet()) {
			unbindObject((String) name);
		}
	}
	
	@Override
	protected void bindObject(String argVar, Object object) throws EvalError {
		binding.setVariable(argVar,object);
	}
	
	@Override
	protected void unbindObject(String argVar) throws EvalError {
		// Stores null rather than removing the name, so after unbindAllObjects each name stays
		// with a null value and the stub check treats it as undefined.
		binding.setVariable(argVar,null);
	}
	
	@Override
	protected Object evalScript(String cmd) throws Exception {
		return interpreter.evaluate(cmd);
	}
	
	
	
}
