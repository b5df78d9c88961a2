/* Stand-in for the integration server's part in running an adapter: loads it, fills its settings, calls one operation. */
package de.lanritro.integration.stubs;

import de.lanritro.integration.adapter.annotations.AdapterOperation;
import de.lanritro.integration.adapter.annotations.AdapterParameter;
import de.lanritro.integration.adapter.core.AdapterExecutionException;
import de.lanritro.integration.adapter.core.BaseAdapter;
import de.lanritro.integration.server.license.RequiresLicense;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;

/**
 * Runs one adapter operation the way the server does:
 * {@code AdapterRunner <adapter class> <settings.properties> <operation> [input file]}.
 * There is no licence here: a @RequiresLicense adapter is reported on stderr and, its reaction being
 * Log, run all the same. Settings keys are the names of the configuration bean's @AdapterParameter
 * fields; a field without a setting gets its defaultValue, if it has one. An X4Document parameter
 * gets the input file's bytes, any other parameter the file unmarshalled with JAXB, and null
 * without an input file. The result goes to stdout; an AdapterExecutionException goes to stderr and
 * ends the run with exit code 1.
 */
public final class AdapterRunner {

    private AdapterRunner() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("usage: AdapterRunner <adapter class> <settings.properties> <operation> [input file]");
            System.exit(2);
        }
        Class<?> adapterClass = Class.forName(args[0]);
        RequiresLicense license = adapterClass.getAnnotation(RequiresLicense.class);
        if (license != null) {
            System.err.println("License violation: no licence is installed for " + adapterClass.getName()
                    + "; reaction " + license.violationReaction() + ", the operation runs.");
        }
        BaseAdapter adapter = (BaseAdapter) adapterClass.getDeclaredConstructor().newInstance();
        Properties settings = new Properties();
        try (Reader reader = Files.newBufferedReader(Path.of(args[1]))) {
            settings.load(reader);
        }
        configure(adapter.getConfigurationBean(), settings);

        Method operation = findOperation(adapterClass, args[2]);
        Object[] parameters = new Object[operation.getParameterCount()];
        if (parameters.length == 1 && args.length > 3) {
            parameters[0] = readInput(operation.getParameterTypes()[0], new File(args[3]));
        }
        try {
            writeResult(operation.invoke(adapter, parameters));
        } catch (InvocationTargetException e) {
            if (!(e.getCause() instanceof AdapterExecutionException)) {
                throw e;
            }
            System.err.println("Operation " + args[2] + " failed: " + e.getCause().getMessage());
            if (e.getCause().getCause() != null) {
                e.getCause().getCause().printStackTrace();
            }
            System.exit(1);
        }
    }

    private static void configure(Object bean, Properties settings) throws IllegalAccessException {
        for (Field field : bean.getClass().getDeclaredFields()) {
            AdapterParameter parameter = field.getAnnotation(AdapterParameter.class);
            if (parameter != null && (settings.containsKey(field.getName()) || !parameter.defaultValue().isEmpty())) {
                field.setAccessible(true);
                field.set(bean, settings.getProperty(field.getName(), parameter.defaultValue()));
            }
        }
    }

    private static Method findOperation(Class<?> adapterClass, String name) {
        for (Method method : adapterClass.getMethods()) {
            AdapterOperation operation = method.getAnnotation(AdapterOperation.class);
            if (operation != null && operation.name().equals(name)) {
                return method;
            }
        }
        throw new IllegalArgumentException("No operation " + name + " in " + adapterClass.getName());
    }

    private static Object readInput(Class<?> type, File file) throws Exception {
        if (type == X4Document.class) {
            try (InputStream in = new FileInputStream(file)) {
                return X4DocumentFactory.createX4Document(in, null, null);
            }
        }
        return JAXBContext.newInstance(type).createUnmarshaller().unmarshal(file);
    }

    private static void writeResult(Object result) throws Exception {
        if (result instanceof X4Document) {
            ((X4Document) result).getAsInputStream().transferTo(System.out);
        } else if (result != null) {
            Marshaller marshaller = JAXBContext.newInstance(result.getClass()).createMarshaller();
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
            marshaller.marshal(result, System.out);
        }
        System.out.println();
        System.out.flush();
    }
}
