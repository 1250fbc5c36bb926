package com.dordarex.springframework.scripting;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;

/**
 * Simple script factory bean that provide mock services support. This factory bean sets up the
 * environment, as well as responses to all service method. 
 * The responses are set up internally, using the scripting environment
 * of the concrete implementation.
 */
public abstract class AbstractScriptedMockFactoryBean implements ScriptedMockFactoryBean, InvocationHandler {

	static final Log log = LogFactory.getLog(AbstractScriptedMockFactoryBean.class);

	protected ApplicationContext appContext;
	private String beanName;
	
	private Object proxy;
	
	private Random random = new Random();
	private Collection<Long> executionTokens = Collections.synchronizedCollection(new HashSet<Long>());
	
	protected Class serviceInterface;
	protected Map<String,Object> defaultObjects = new HashMap<String,Object>();
	
	protected String initScriptName = null;
	protected int port = 4321;
	
	public Class getObjectType() {
		return serviceInterface;
	}

	public boolean isSingleton() {
		return true;
	}

	/**
	 * Get the scripted service mock object. 
	 * The object is initialized as follows:
	 * <ol>
	 * <li>The script execution environment is initialized (default variable are stored in the enviroment etc.).</li>
	 * <li>The init script is loaded and executed (1st time).</li>
	 * <li>The default service methods are initialized</li> (responses are set to null).
	 * <li>The remote hooks are initialized to enable internal executable access.</li>
	 * <li>The dynamic proxy is created and returned for subsequent calles</li>
	 *</ol>
	 *  @throws Exception if any error occurs 
	 */
	public Object getObject() throws Exception {
		if(proxy == null) {
			initShell();
			initDefaultObjects();
			executeInitScript();
			initDefaultMethodImpl();
			initRemoteHooks();
			proxy = Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(), new Class[]{serviceInterface}, this);
		}
		return proxy;
	}
	
	/**
	 * Reset the scripted service environemnt state. The method reinitialized the scripted environment state
	 * (the init script is executed again).
	 */
	public void resetEnv() {
		try {
			unbindAllObjects();
			initDefaultObjects();
			executeInitScript();
			initDefaultMethodImpl();
		} catch(Exception e) {
			log.warn("Error in reset",e);
		}
	}
	
	protected abstract void initShell() throws Exception;
	
	protected abstract void initDefaultMethodImpl() throws Exception;
	
	protected abstract void initRemoteHooks() throws Exception;
	
	protected void initDefaultObjects() throws Exception {
		bindObject("appCtx",appContext);
		bindObject("log",log);
		bindObject("mock",this);
		for(Map.Entry<String,Object> entry : defaultObjects.entrySet()) {
			bindObject(entry.getKey(),entry.getValue());
		}
	}
	
	protected abstract void bindObject(String argVar, Object object) throws Exception;
	protected abstract void unbindObject(String argVar) throws Exception;
	protected abstract void unbindAllObjects() throws Exception;
	
	protected void executeInitScript() throws Exception {
		InputStream is = Thread.currentThread().getContextClassLoader().getResourceAsStream(initScriptName);
		BufferedReader reader = new BufferedReader(new InputStreamReader(is),2048);
		StringBuilder cmdBuilder = new StringBuilder();
		String line = null;
		while((line = reader.readLine()) != null) {
			cmdBuilder.append(line).append('\n');
		}
		reader.close();
		evalScript(cmdBuilder.toString());
	}
	
	public Object invoke(Object obj, Method method, Object[] args) throws Throwable {
		String scriptMethodName = getScriptedMethodName(method);
		log.debug("retrieving response for '"+scriptMethodName+"'");
		Object res = null;
		try {
			long execToken = getExecutionToken();
			String execCmd = buildExecEnviroment(scriptMethodName, execToken, args);
			log.debug("execution token: "+execToken);
			log.debug("evaluating => " + execCmd);
			res = evalScript("scriptedMethodResponse = " + execCmd);
			clearExecEnviroment(scriptMethodName,execToken, args);
			clearExecutionToken(execToken);
		}catch(Exception e) {
			log.error("Scripted method evaluation error",e);
			throw new Exception("Scripted method evaluation error",e);
		}
		// a scripted response that is a throwable is thrown to the caller
		if(res instanceof Throwable) {
			throw (Throwable)res;
		}
		// a null response to a primitive return type is that type's default value
		if(res == null && method.getReturnType().isPrimitive() && method.getReturnType() != void.class) {
			res = Array.get(Array.newInstance(method.getReturnType(), 1), 0);
		}
		return res;
	}
	
	protected abstract Object evalScript(String cmd) throws Exception;
	
	protected long getExecutionToken() {
		long token;
		do {
			token = Math.abs(random.nextLong());
		}while(executionTokens.contains(token));
		executionTokens.add(token);
		return token;
	}
	
	protected void clearExecutionToken(long token) {
		executionTokens.remove(token);
	}
	
	protected String buildExecEnviroment(String scriptMethod, long argKey, Object []args) throws Exception {
		StringBuilder execCmd = new StringBuilder(scriptMethod);
		execCmd.append("(");
		if(args != null && args.length > 0) {
			int argIdx = 0;
			for(Object object : args) {
				StringBuilder argName =  new StringBuilder(scriptMethod);
				String argVar = argName.append("_").append(argKey).append("_arg").append(argIdx++).toString();
				execCmd.append(argVar).append(",");
				bindObject(argVar, object);
			}
			execCmd.deleteCharAt(execCmd.length()-1);
		}
		execCmd.append(");");
		return execCmd.toString();
	}
	
	protected void clearExecEnviroment(String scriptMethod,long argKey, Object[] args) throws Exception  {
		if(args != null && args.length > 0) {
			int argIdx = 0;
			for(Object object : args) {
				StringBuilder argName =  new StringBuilder(scriptMethod);
				String argVar = argName.append("_").append(argKey).append("_arg").append(argIdx++).toString();
				unbindObject(argVar);
			}
		}
	}
	
	protected String getScriptedMethodName(Method method) {
		StringBuilder scriptMethodName = new StringBuilder(method.getName());
		for(Class clazz : method.getParameterTypes()) {
			scriptMethodName.append("_").append(clazz.getSimpleName().replace("[]", "Array"));
		}
		return scriptMethodName.toString();
	}
	
	public void setApplicationContext(ApplicationContext appContext)
			throws BeansException {
		this.appContext = appContext;
	}

	public void setBeanName(String beanName) {
		this.beanName = beanName;
	}
	
	public void setInitScriptName(String initScriptName) {
		this.initScriptName = initScriptName;
	}
	
	public void setPort(int port) {
		this.port = port;
	}
	
	public void setDefaultObjects(Map<String, Object> defaultObjects) {
		this.defaultObjects = defaultObjects;
	}
	
	public void setServiceInterface(Class serviceInterface) {
		this.serviceInterface = serviceInterface;
	}
	
	
}
