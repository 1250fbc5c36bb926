/*
 * Logs at info level the selected arguments of calls whose method name matches a configured
 * regular expression, then lets the call proceed. afterPropertiesSet must run before invoke,
 * because it builds the index lookup list and replaces a missing formatter map with an empty one.
 * Arguments go through formatObject, which recurses through arrays, collections, maps and Spring
 * AOP proxies. It hands each leaf object to a Formatter keyed by its class name, or falls back to
 * toString. An error while building the log text is logged as a warning and never stops the call.
 */
package com.dordarex.springframework.aop.interceptor;

import com.dordarex.commons.lang.Formatter;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.functors.InvokerTransformer;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.aop.framework.Advised;
import org.springframework.aop.framework.AopProxyUtils;
import org.springframework.aop.support.AopUtils;
import org.springframework.beans.factory.InitializingBean;

public class ArgumentTracingInterceptor implements MethodInterceptor, InitializingBean {
	
	private static final Log log = LogFactory.getLog(ArgumentTracingInterceptor.class);
	
	private String methodName;
	
	private Integer[] tracedArgs;
	
	private Map<String,Formatter> formatters;
	
	private List<Integer> tracedArgsIndexes;
	
	private final String LINE_SEPARATOR = System.getProperty("line.separator");

	public Object invoke(MethodInvocation mi) throws Throwable {
		
		Map<Integer, Object> tracedArgs = Collections.EMPTY_MAP;
		
		// methodName is a regular expression matched against the whole method name, and when it is
		// null nothing is traced.
		if( methodName != null && mi.getMethod().getName().matches(methodName) ) {
			
			// The TreeMap keeps the logged arguments in index order, whatever order the indexes
			// were configured in.
			tracedArgs = new TreeMap<Integer, Object>();
			
			for(int idx = 0; idx < mi.getArguments().length; idx++) {
				// An empty index list means every argument is traced. Indexes beyond the argument
				// count are never reached, so indexes {0, 5} on a two-argument method trace only
				// argument 0. A method with no arguments logs nothing.
				if( tracedArgsIndexes.isEmpty() || tracedArgsIndexes.contains(idx) ) {
					tracedArgs.put(idx, mi.getArguments()[idx]);	
				}			
			}
			
			if( !tracedArgs.isEmpty() ) {
				logArguments(mi.getMethod(), tracedArgs);
			}
			
		}
		
		return mi.proceed();
	}

	private void logArguments(Method method,
			Map<Integer, Object> tracedArgs) {
		
		try {
			StringBuilder sb = new StringBuilder();
			sb.append("Arguments for method ")
				.append(method.getName()).append(":").append(LINE_SEPARATOR);
			for(Integer idx : tracedArgs.keySet()) {
				sb.append("Arg ").append(idx).append(": ");
				Object arg = tracedArgs.get(idx);
				sb.append(formatObject(arg));
				sb.append(LINE_SEPARATOR);
			}
			log.info(sb.toString());
		}
		catch(Exception e) {
			log.warn("Error while tracing arguments of method " + method.getName(), e);
		}
		
	}

	private String formatObject(Object obj) {
		
		if( obj == null ) {
			return "null";
		}
		else if( obj.getClass().isArray() ) {
			// Copy the elements so that primitive arrays are handled as well
			List elements = new ArrayList();
			for(int i = 0; i < Array.getLength(obj); i++) {
				elements.add(Array.get(obj, i));
			}
			// An int[] {4, 5} is therefore logged as a Collection of java.util.ArrayList, with the
			// lines [0] : 4 and [1] : 5.
			return format(elements);
		}
		else if( obj instanceof Collection) {
			return format((Collection) obj);
		}
		else if( obj instanceof Map) {
			return format((Map) obj);
		}
		else if( AopUtils.isAopProxy(obj) ) {
			return formatAopProxy(obj);
		}
		else {
			return formatSimpleObject(obj);
		}
		
	}
	
	private String formatSimpleObject(Object obj) {
		
		// The lookup uses the exact runtime class name, so a Formatter registered for a superclass
		// or interface is not used here.
		if( formatters.containsKey(obj.getClass().getName())) {
			return formatters.get(obj.getClass().getName()).format(obj);
		} 
		else {
			return obj.toString();
		}
		
	}

	/**
	 * A formatter for a proxy is chosen in this order. First the target's class name is tried.
	 * Next come the names of the interfaces the proxy implements, and the first match formats the
	 * proxy itself. If neither matches, the target is formatted recursively as an ordinary object.
	 * A failure to get the target becomes a RuntimeException, which logArguments catches and logs.
	 */
	private String formatAopProxy(Object obj) {
		
		Object target = null;
		try {
			target = ((Advised)obj).getTargetSource().getTarget();
		} 
		catch (Exception e) {
			throw new RuntimeException("Unexpected error", e);
		}
		
		if(formatters.containsKey(target.getClass().getName())) {
			return formatSimpleObject(target);
		} 
		else {
			List interfacesList = new ArrayList(
					Arrays.asList(AopProxyUtils.proxiedUserInterfaces(obj)));
			CollectionUtils.transform(interfacesList, InvokerTransformer.getInstance("getName"));
			Collection matches = CollectionUtils.intersection(formatters.keySet(), interfacesList);
			if( !matches.isEmpty() ) {
				return formatters.get(matches.iterator().next()).format(obj);
			}
		}
			
		return formatObject(target);
		
	}
	
	/**
	 * Each entry gives a key line and a value line sharing a running counter, and both key and
	 * value are formatted recursively.
	 */
	private String format(Map map) {
		
		int i = 0;
		StringBuilder sb = new StringBuilder();
		sb.append("Map ").append('(').append(map.getClass().getName()).append(')').append(LINE_SEPARATOR);
		for(Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
			sb.append("key   [").append(i).append("] ").append(formatObject(entry.getKey()));
			sb.append(LINE_SEPARATOR);
			sb.append("value [").append(i).append("] ").append(formatObject(entry.getValue()));
			sb.append(LINE_SEPARATOR);
			i++;
		}
		
		return sb.toString();
		
	}
	
	private String format(Collection col) {
		
		int i = 0;
		StringBuilder sb = new StringBuilder();
		sb.append("Collection ").append('(').append(col.getClass().getName()).append(')').append(LINE_SEPARATOR);
		for(Object obj : col) {
			sb.append('[').append(i++).append(']').append(" : ")
				.append(formatObject(obj));
			sb.append(LINE_SEPARATOR);
		}
		
		return sb.toString();
		
	}
	
	public String getMethodName() {
		return methodName;
	}

	public void setMethodName(String methodName) {
		this.methodName = methodName;
	}

	public Integer[] getTracedArgs() {
		return tracedArgs;
	}

	public void setTracedArgs(Integer[] tracedArgs) {
		this.tracedArgs = tracedArgs;
	}
	
	

	public Map<String, Formatter> getFormatters() {
		return formatters;
	}

	public void setFormatters(Map<String, Formatter> formatters) {
		this.formatters = formatters;
	}

	/**
	 * Collections.sort on the Arrays.asList view also reorders the configured tracedArgs array
	 * itself.
	 */
	public void afterPropertiesSet() throws Exception {
		
		if(tracedArgs != null && tracedArgs.length > 0 ) {
			tracedArgsIndexes = Arrays.asList(tracedArgs);
			Collections.sort(tracedArgsIndexes);
		}
		else {
			tracedArgsIndexes = Collections.EMPTY_LIST;
		}
		
		if( formatters == null ) {
			formatters = Collections.EMPTY_MAP;
		}
		
	}

}
