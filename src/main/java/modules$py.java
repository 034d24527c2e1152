/*
 * Defines an empty Python module body for the Jython runtime. Constructing the class builds one
 * module code object whose function slot 0 only returns None. getMain, main and getCodeBootstrap
 * all reach that code object.
 */
import org.python.compiler.APIVersion;
import org.python.compiler.Filename;
import org.python.compiler.MTime;
import org.python.core.CodeBootstrap;
import org.python.core.CodeLoader;
import org.python.core.Py;
import org.python.core.PyCode;
import org.python.core.PyFrame;
import org.python.core.PyFunctionTable;
import org.python.core.PyObject;
import org.python.core.PyRunnable;
import org.python.core.PyRunnableBootstrap;
import org.python.core.ThreadState;

@APIVersion(36)
@MTime(1450189865000L)
@Filename("src/dist/plugins/reports/modules/__init__.py")
public class modules$py extends PyFunctionTable implements PyRunnable {
    /**
     * self and moduleCode are static, so each new instance overwrites the values an earlier
     * instance set.
     */
    static modules$py self;
    static PyCode moduleCode;

    public PyObject f$0(PyFrame frame, ThreadState state) {
        frame.f_lasti = -1;
        return Py.None;
    }

    public modules$py(String filename) {
        self = this;
        moduleCode = Py.newCode(0, new String[0], filename, "<module>", 0, false, false, self, 0, null, null, 0, 4096);
    }

    @Override
    public PyCode getMain() {
        return moduleCode;
    }

    public static void main(String[] args) throws Exception {
        Py.runMain(CodeLoader.createSimpleBootstrap(new modules$py("modules$py").getMain()), args);
    }

    public static CodeBootstrap getCodeBootstrap() {
        return PyRunnableBootstrap.getFilenameConstructorReflectionBootstrap(modules$py.class);
    }

    /**
     * Dispatches on the function index given to Py.newCode in the constructor; index 0 is the only
     * one, and any other index yields a Java null.
     */
    public PyObject call_function(int thisIndex, PyFrame frame, ThreadState state) {
        switch (thisIndex) {
            case 0:
                return this.f$0(frame, state);
            default:
                return null;
        }
    }
}
