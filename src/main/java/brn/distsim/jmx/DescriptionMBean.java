/*
 * Extends the JMX StandardMBean so that the descriptions of the MBean, its attributes, its
 * operations and their parameters come from Description annotations on the management interface,
 * and parameter names come from Name annotations. Each override finds the matching reflective
 * element of getMBeanInterface() and returns its annotation text when it is non-empty; otherwise
 * it falls back to the StandardMBean default. Operations are matched by rebuilding a Class[] from
 * the type names in the operation signature and calling getMethod. Attributes are matched through
 * java.beans introspection of the interface's properties. The private helpers return null for a
 * null element and an empty string when no annotation is found, and callers treat both as "use the
 * default".
 */
package brn.distsim.jmx;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.NotCompliantMBeanException;
import javax.management.StandardMBean;

/**
 * 
 * You can set descriptions to Attributes, Methods and parameters. This is usefull to make jxm-gui's more
 * "proff".
 * 
 */

public class DescriptionMBean extends StandardMBean {

	/**
	 * Initialised to true and never reassigned here. When true, the first character of the JMX
	 * attribute name is lowercased so that it can match a JavaBeans property name, e.g. "Speed"
	 * becomes "speed".
	 */
	private boolean isLowercaseAttributeNames = true;

	public DescriptionMBean(Class<?> mbeanInterface, boolean isMXBean) {
		super(mbeanInterface, isMXBean);
	}

	public DescriptionMBean(Class<?> mbeanInterface)
			throws NotCompliantMBeanException {
		super(mbeanInterface);
	}

	public <T> DescriptionMBean(T implementation, Class<T> mbeanInterface,
			boolean isMXBean) {
		super(implementation, mbeanInterface, isMXBean);
	}

	public <T> DescriptionMBean(T implementation, Class<T> mbeanInterface)
			throws NotCompliantMBeanException {
		super(implementation, mbeanInterface);
	}

	/**
	 * Class.forName cannot resolve primitive names such as "int", which
	 * MBeanParameterInfo.getType() reports for primitive parameters, so those are looked up here
	 * first.
	 */
	private static Map nameToPrimitiveClass = new HashMap();
	static
	{
		nameToPrimitiveClass.put("boolean",boolean.class);
		nameToPrimitiveClass.put("byte",byte.class);
		nameToPrimitiveClass.put("char",char.class);
		nameToPrimitiveClass.put("short",short.class);
		nameToPrimitiveClass.put("int",int.class);
		nameToPrimitiveClass.put("long",long.class);
		nameToPrimitiveClass.put("float",float.class);
		nameToPrimitiveClass.put("double",double.class);
	}
	
	/**
	 * Resolves a signature type name to a Class, trying primitives first and then Class.forName.
	 * Any failure, including an unknown name, yields null instead of an exception.
	 */
	private Class findClass(String name)
	{
		Class c = (Class)nameToPrimitiveClass.get(name);
		if(c != null)
		{
			return c;
		}
		
		try
		{
			return Class.forName(name);
		} catch (Throwable e)
		{
			return null;
		}
	}
	
	/**
	 * Returns null for a null class, the annotation value when the type carries Description, and
	 * "" when it does not or when reflection fails.
	 */
	private String getDescription(Class cl)
	{
		if (cl == null)
		{
			return null;
		}
		try
		{
			Description desc = (Description) cl.getAnnotation(Description.class);
			if (desc == null)
			{
				return "";
			}
			return desc.value();
		} catch (Throwable e)
		{
			return "";
		}

	}
	
	/**
	 * Scans only the annotations of parameter i and returns the first Description value found. It
	 * returns "" when there is none or on any failure, such as an out-of-range index, which is
	 * also printed.
	 */
	private String getDescription(Method method, int i)
	{
		if (method == null)
		{
			return null;
		}
		try
		{
			Annotation[] pas = method.getParameterAnnotations()[i];
			for (Annotation ann : pas)
			{
				if (ann instanceof Description)
				{
					return ((Description) ann).value();
				}
			}
			return "";

		} catch (Throwable e)
		{
			e.printStackTrace();
		}
		return "";

	}
	
	/**
	 * Same lookup as the parameter description, but reads the Name annotation of parameter i.
	 */
	private String getName(Method method, int i)
	{
		if (method == null)
		{
			return null;
		}
		try
		{
			Annotation[] pas = method.getParameterAnnotations()[i];
			for (Annotation ann : pas)
			{
				if (ann instanceof Name)
				{
					return ((Name) ann).value();
				}
			}
			return "";

		} catch (Throwable e)
		{
			e.printStackTrace();
		}
		return "";

	}

	/**
	 * Returns the method-level Description value, "" when it is absent or reflection fails, and
	 * null for a null method.
	 */
	private String getDescription(Method method)
	{
		if (method == null)
		{
			return null;
		}
		try
		{
			Description desc = method.getAnnotation(Description.class);
			if (desc == null)
			{
				return "";
			}
			return desc.value();
		} catch (Throwable e)
		{
			return "";
		}

	}

	/**
	 * An annotation on the interface type wins when it is non-empty. Otherwise the StandardMBean
	 * default is used.
	 */
	protected String getDescription(MBeanInfo info) {
		if (info == null)
		{
			return null;
		}
		String ret = getDescription(getMBeanInterface());
		if (ret != null && ret.length() > 0)
		{
			return ret;
		}

		return super.getDescription(info);
	}

	/**
	 * Finds the bean property whose name equals the (possibly lowercased) attribute name. It tries
	 * the getter's description first, so a getter description beats a setter description, and
	 * falls back to the default when neither is set.
	 */
	protected String getDescription(MBeanAttributeInfo info) {

		if (info == null)
		{
			return null;
		}
		String attributeName = info.getName();

		if (isLowercaseAttributeNames)
		{
			StringBuilder builder = new StringBuilder(attributeName);
			builder.setCharAt(0, Character.toLowerCase(builder.charAt(0)));
			attributeName = builder.toString();
		}

		try
		{
			// Introspects the interface rather than the implementation, so annotations must be
			// placed on the interface methods.
			BeanInfo binfo = Introspector.getBeanInfo(getMBeanInterface());
			PropertyDescriptor[] desc = binfo.getPropertyDescriptors();
			for (int i = 0; i < desc.length; i++)
			{
				if (desc[i].getName().equals(attributeName))
				{
					String ret = getDescription(desc[i].getReadMethod());
					if (ret != null && ret.length() > 0)
					{
						return ret;
					}
					ret = getDescription(desc[i].getWriteMethod());
					if (ret != null && ret.length() > 0)
					{
						return ret;
					}

				}
			}
		} catch (IntrospectionException e)
		{
			e.printStackTrace();
		}
		return super.getDescription(info);
	}

	/**
	 * Rebuilds the parameter types from the signature, e.g. types "int" and "java.lang.String"
	 * become {int.class, String.class}, and looks up the public interface method by name. A lookup
	 * failure is printed and the default description is returned.
	 */
	protected String getDescription(MBeanOperationInfo info) {
		if (info == null)
		{
			return null;
		}
		Class clazz = getMBeanInterface();
		MBeanParameterInfo[] pinfo = info.getSignature();
		Class[] parameterClazz = new Class[pinfo.length];
		for (int i = 0; i < pinfo.length; i++)
		{
			parameterClazz[i] = findClass(pinfo[i].getType());
		}
		Method method = null;
		try
		{
			method = clazz.getMethod(info.getName(), parameterClazz);
			String ret = getDescription(method);
			if (ret != null && ret.length() > 0)
			{
				return ret;
			}
		} catch (SecurityException e)
		{
			e.printStackTrace();
		} catch (NoSuchMethodException e)
		{
			e.printStackTrace();
		}

		return super.getDescription(info);
	}

	/**
	 * Uses the same method lookup as the operation description. sequence indexes the method's
	 * parameter annotations, so it must be the parameter's position in the signature.
	 */
	protected String getParameterName(MBeanOperationInfo op, MBeanParameterInfo param,
			 int sequence) {
		if (param == null)
		{
			return null;
		}
		Class clazz = getMBeanInterface();
		MBeanParameterInfo[] pinfo = op.getSignature();
		Class[] parameterClazz = new Class[pinfo.length];
		for (int i = 0; i < pinfo.length; i++)
		{
			parameterClazz[i] = findClass(pinfo[i].getType());
		}
		Method method = null;
		try
		{
			method = clazz.getMethod(op.getName(), parameterClazz);
			String ret = getName(method, sequence);
			if (ret != null && ret.length() > 0)
			{
				return ret;
			}
		} catch (SecurityException e)
		{
			e.printStackTrace();
		} catch (NoSuchMethodException e)
		{
			e.printStackTrace();
		}

		return super.getParameterName(op, param, sequence);
	}

	/**
	 * Same lookup as getParameterName, but returns the parameter's Description text before falling
	 * back to the default.
	 */
	protected String getDescription(MBeanOperationInfo op, MBeanParameterInfo param,
			 int sequence) {
		if (param == null)
		{
			return null;
		}
		Class clazz = getMBeanInterface();
		MBeanParameterInfo[] pinfo = op.getSignature();
		Class[] parameterClazz = new Class[pinfo.length];
		for (int i = 0; i < pinfo.length; i++)
		{
			parameterClazz[i] = findClass(pinfo[i].getType());
		}
		Method method = null;
		try
		{
			method = clazz.getMethod(op.getName(), parameterClazz);
			String ret = getDescription(method, sequence);
			if (ret != null && ret.length() > 0)
			{
				return ret;
			}
		} catch (SecurityException e)
		{
			e.printStackTrace();
		} catch (NoSuchMethodException e)
		{
			e.printStackTrace();
		}

		return super.getDescription(op, param, sequence);
	}

}
