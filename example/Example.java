/*
 * Prints what the library resolves for the current environment: the environment's name and each of
 * its parameters, the resolved properties of app.properties, and a bean from a Spring context,
 * closing that context at the end.
 */
import com.welrolin.forddirect.util.PropertiesLoader;
import com.welrolin.forddirect.util.environment.EnvironmentInfo;

import java.util.Enumeration;

import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Uses the library as a caller would; run it as the README shows, with -DENVNAME=example.
 */
public class Example
{
    public static void main(String[] args) throws Exception
    {
        // args is never read, so which environment comes back is decided inside
        // getEnvironmentInfo.
        EnvironmentInfo env = EnvironmentInfo.getEnvironmentInfo();
        System.out.println("environment: " + env.getName());
        // The Enumeration is raw, so each element is cast to String before it is used as a key.
        for (Enumeration names = env.getParameterNames(); names.hasMoreElements(); )
        {
            String name = (String) names.nextElement();
            System.out.println("  " + name + "=" + env.getParameter(name));
        }
        System.out.println("template: " + PropertiesLoader.loadDetemplatizedProperties("app.properties"));
        ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("example-context.xml");
        System.out.println("bean greeting: " + context.getBean("greeting"));
        context.close();
    }
}
