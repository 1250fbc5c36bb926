/*
 * Runs the scripted mock on one BeanShell interpreter, which initShell creates and every other
 * method here uses, so it must run first. Bound objects and per-call arguments become interpreter
 * variables. Each service method the init script did not define gets a stub method that returns
 * null, and BeanShell's server command is started on the configured port.
 */
package com.dordarex.springframework.scripting;

import bsh.EvalError;
import bsh.Interpreter;

import java.lang.reflect.Method;
import java.util.Arrays;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BeanShellMockBeanFactory extends AbstractScriptedMockFactoryBean{
	
	static final Log log = LogFactory.getLog(BeanShellMockBeanFactory.class);
	
	Interpreter interpreter;
	
	@Override
	public void initShell() throws Exception {
		// resetEnv never calls this, so a reset keeps using the same interpreter.
		interpreter = new Interpreter();
	}
	
	@Override
	protected void initDefaultMethodImpl() throws Exception {
		for(Method method : serviceInterface.getMethods()) {
			String scriptMethodName = getScriptedMethodName(method);
			// only methods not defined by the init script get a default implementation
			if(!Arrays.asList(interpreter.getNameSpace().getMethodNames()).contains(scriptMethodName)) {
				StringBuilder scriptMethodBody = new StringBuilder(scriptMethodName);
				scriptMethodBody.append("(");
				if(method.getParameterTypes().length > 0) {
					int argIdx = 0;
					for(Class type : method.getParameterTypes()) {
						// For find(String, int) the stub text is find_String_int(String _arg0,int
						// _arg1) { return null; };, named to match the call text that invoke
						// evaluates.
						scriptMethodBody.append(type.getSimpleName()).append(" ");
						scriptMethodBody.append("_arg").append(argIdx++).append(",");
					}
					// Drops the comma after the last parameter.
					scriptMethodBody.deleteCharAt(scriptMethodBody.length()-1);
				}
				scriptMethodBody.append(")");
				scriptMethodBody.append(" { ");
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
		evalScript("server("+port+")");
	}
	
	@Override
	protected void unbindAllObjects() throws Exception {
		// resetEnv calls this and then binds the default objects again.
		for(String binding : interpreter.getNameSpace().getAllNames()) {
			unbindObject(binding);
		}
	}
	
	@Override
	protected void bindObject(String argVar, Object object) throws EvalError {
		interpreter.set(argVar,object);
	}
	
	@Override
	protected void unbindObject(String argVar) throws EvalError {
		interpreter.unset(argVar);
	}
	
	@Override
	protected Object evalScript(String cmd) throws Exception {
		return interpreter.eval(cmd);
	}
	
	
}
