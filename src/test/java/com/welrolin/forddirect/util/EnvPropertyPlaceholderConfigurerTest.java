package com.welrolin.forddirect.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class EnvPropertyPlaceholderConfigurerTest
{
    @Test
    public void environmentValuesOverrideTheFile()
    {
        // The url bean must carry the environment's value rather than the file's. Bean values come
        // back as strings.
        ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("placeholder-context.xml");
        try
        {
            assertEquals("jdbc:test://unit", context.getBean("url"));
            assertEquals("5", context.getBean("size"));
        }
        finally
        {
            context.close();
        }
    }
}
