/*
 * Decides, for each class named in slash-separated internal form, whether and how its bytecode is
 * rewritten. The constructor reads system properties to pick a merger and to load a user-supplied
 * instrumentation through a URL class loader built from a configured library list. instrument
 * skips this tool's own package and configured exclusions, lets the loaded instrumentation
 * transform the bytes, extends java/lang/Thread on top of the result, merges original and
 * transformed bytes, and optionally dumps the output to disk. terminate forwards shutdown to the
 * loaded instrumentation.
 */
package ch.usi.dag.jborat.remote.server;

import ch.usi.dag.jborat.agent.CodeMerger;
import ch.usi.dag.jborat.agent.CodeMergerImpl;
import ch.usi.dag.jborat.agent.Instrumentation;
import ch.usi.dag.jborat.agent.SimpleMerger;
import ch.usi.dag.jborat.tools.jre.RewriterVisitor;
import ch.usi.dag.jborat.tools.thread.ExtendThread;
import ch.usi.dag.jborat.utils.ConfigurationReader;
import ch.usi.dag.jborat.utils.Namespace;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLClassLoader;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;

public class JBorat implements JBoratInstrumentation {

    // predefined classes that should not be considered
    private static final Namespace exclusionList =
            new Namespace(new ConfigurationReader(System.getProperty("ch.usi.dag.jborat.exclusionList")).readAsStrings());
    
    /**
     * Boolean.getBoolean is true only when the property's value equals "true", ignoring case; any
     * other value or an absent property leaves debug output off.
     */
    private static final boolean DEBUG = Boolean.getBoolean("jborat.debug");

    private final CodeMerger codeMerger;

    private final Instrumentation instr;

    static {
    	// Runs once at class initialisation, so the extra Thread fields are registered before any
    	// instance exists or any class is instrumented.
    	ExtendThread.addFields(System.getProperty("jborat.extendThreadFields"));
    }

    public JBorat() {
    	// SimpleMerger is used only when this property is "true"; otherwise CodeMergerImpl is
    	// given the name of the runtime method it works with.
    	if (Boolean.getBoolean("ch.usi.dag.jborat.useSimpleMerger")) {
    		codeMerger = new SimpleMerger();
    	}
    	else {
    		codeMerger = new CodeMergerImpl("ch.usi.dag.jborat.runtime.Runtime.executeInstrumented");
    	}

        final String liblist = System.getProperty("ch.usi.dag.jborat.udiliblist");
        if (DEBUG) System.out.println("ch.usi.dag.jborat.udiliblist: " + liblist );
        URLClassLoader urlClassLoader = new URLClassLoader(new ConfigurationReader(liblist).readAsURLs());
        
        if (DEBUG) System.out.println("SERVER.. THE CUSTOM CLASSLOADER IS: "+urlClassLoader);
        
        Instrumentation tempInstr = null;
        
        try {
            final String instrumentation = System.getProperty("ch.usi.dag.jborat.instrumentation");
            if (DEBUG) {
            	System.out.println("ch.usi.dag.jborat.instrumentation: " + instrumentation);
            	System.out.println("CLASSLOADER = " + urlClassLoader);
            }
                    System.out.println("-----new instrumentation is created!");                
            // Any failure to load, instantiate or initialise the instrumentation ends the JVM with
            // status -1, so a constructor that returns normally always leaves instr set.
            tempInstr = (Instrumentation) urlClassLoader.loadClass(instrumentation).newInstance();
            tempInstr.initialize();            
        } catch (Exception e) {
            System.out.println("WOWOWWW Cannot instantiatate instrumentation " + e);
            System.exit(-1);
        }
        this.instr = tempInstr;
    }

    /**
     * Names arrive with slashes, so "ch/usi/dag/jborat/agent/Foo" matches the first check.
     * java/lang/Thread is the one exclusion-list entry that is overridden: a warning is printed
     * and false is returned, so it still reaches the instrumentation.
     */
    public boolean shouldBeFiltered(final String className) {
        if (className.startsWith("ch/usi/dag/jborat/")) {
            if (DEBUG) System.out.println("EXCLUDING " + className);
            return true;
        }

        if (exclusionList.contains(className)) {
            if (DEBUG) System.out.println("EXCLUDING " + className);
            
            if (className.equals("java/lang/Thread")) {
            	System.err.println("***************************************************************************");
            	System.err.println("WARNING: java.lang.Thread was excluded in conf. But it will be instrumented");
            	System.err.println("         Make sure that the transformations of the UDI applies to Thread");
            	System.err.println("         Typically, only ThreadLocal fields should be added");
            	System.err.println("***************************************************************************");   
                return false;
            }
            
            return true;
        }

        return false;
    }

    public byte[] wrapNatives(final String className, final byte[] uninstrumentedBytes) {
        	ClassReader cr = new ClassReader(uninstrumentedBytes);
            // COMPUTE_MAXS recomputes maximum stack and local sizes but not stack map frames; the
            // writer's bytes are returned whether or not the visitor changed anything.
            ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
            System.out.println("Visitor call"+className);
            RewriterVisitor rv = new RewriterVisitor(cw, "ch_dag_usi_jp2_", className);
            System.out.println("Done visitor");
            cr.accept(rv, 0);
            System.out.println("DONE");
            if (rv.hasModifiedClass()) {
                System.out.println("class "+className+" was modified");
            }
            return cw.toByteArray();        
    }


    public byte[] instrument(final String className, byte[] uninstrumentedBytes) throws Exception {
    	try {
            byte[] instrumentedBytes = null;

            if (shouldBeFiltered(className)) {
                if (DEBUG) System.out.println("Excluding " + className);
            
                // Filtered classes get back the very same array, untouched.
                return uninstrumentedBytes;
            }

            // The instrumentation provided by UDI
            instrumentedBytes = instr.instrument(uninstrumentedBytes);
            
            // UDI had no instrumentation for this class, so we leave as such
			if (instrumentedBytes == null) {
				// A null result means the instrumentation left the class alone, but Thread is
				// still extended so its added fields exist either way.
				if (className.equals("java/lang/Thread")) {
					System.out.println("Extending Thread with bypass...was not modified by UDI");
					uninstrumentedBytes = ExtendThread.extendThread(uninstrumentedBytes);
					System.out.println("Extending Thread... done");
				}
				return uninstrumentedBytes;
			}
            
			// if we are here, UDI instrumentation was added
			// we add other instrumentations here
			// so compose instrumentations ...
			
			// extend thread should be added on the instrumented version
			if (className.equals("java/lang/Thread")) {
				System.out.println("Extending Thread with bypass...");
				// Extending the instrumented bytes before the merge makes the merged output carry
				// the Thread extension.
				instrumentedBytes = ExtendThread.extendThread(instrumentedBytes);
				System.out.println("Extending Thread... done");
			}
			
            
		    // here we join the instrumentation and the uninstrumented
            instrumentedBytes = codeMerger.merge(className, uninstrumentedBytes, instrumentedBytes);
            
            // for debug purposes only
            maybeDumpClass(className, instrumentedBytes, System.getProperty("ch.usi.dag.jborat.instrumented"));

            // The returned bytes are the merger's output, dumped first when the
            // ch.usi.dag.jborat.instrumented property names a directory; a failed dump throws and
            // is handled like any other error.
            return instrumentedBytes;
    	}
    	catch (Exception e) {
    		// The exception is logged and rethrown unchanged, so the caller still sees the
    		// failure.
    		System.out.println("Error while instrumenting class "+className+" exception "+e);
    		throw e;
    	}
    }

    /**
     * Exceptions from the instrumentation's shutdown are printed, not propagated.
     */
    public void terminate() {
        try {
            this.instr.terminate();
        } catch (Exception e) {
			
			e.printStackTrace();
		}
    }

    private void maybeDumpClass (final String className, final byte[] klass, final String dumpDirectory) throws FileNotFoundException, IOException {
        if (dumpDirectory != null) {
            dump(className, klass, dumpDirectory);
        }
    }

    private static void dump (final String className, final byte[] instrumentedClass, final String path)
            throws FileNotFoundException, IOException
    {
        // For "java/lang/Thread", i is 9, the file name is "Thread" and the file is
        // path/java/lang/Thread.class; a name without a slash gives i = -1 and writes straight
        // into path.
        final int i = className.lastIndexOf("/");
        final String newClassName = className.substring(i + 1);

        final String fullPath = path + "/" + className.substring(0, i + 1);
        final File directory = new File(fullPath);
        // The result of mkdirs is ignored; a directory that could not be made surfaces as a
        // FileNotFoundException when the stream opens.
        directory.mkdirs();

        final File f = new File(fullPath + newClassName + ".class");

        // try-with-resources closes the stream even when the write fails.
        try (final FileOutputStream fo = new FileOutputStream(f)) {
            fo.write(instrumentedClass);
        }
    }

}
