/*
 * Provides helpers that read a result hierarchy, a list of suite names stored under an event's
 * "@hierarchy" key, and match it against a semicolon-separated "prefix" query parameter. The
 * constructor builds one code object per Python function, with its parameter and local names and a
 * dispatch index. Running the module body (f$0) imports re and binds every function into the
 * module namespace, and later calls reach the Java bodies through call_function by that index. The
 * helpers look each other up by global name at call time: get_prefix_array feeds get_prefix_param
 * into get_hierarchy_from_param, and the prefix and suite helpers start from get_hierarchy.
 */
package modules;

import org.python.compiler.APIVersion;
import org.python.compiler.Filename;
import org.python.compiler.MTime;
import org.python.core.CodeBootstrap;
import org.python.core.CodeLoader;
import org.python.core.Py;
import org.python.core.PyCode;
import org.python.core.PyFrame;
import org.python.core.PyFunction;
import org.python.core.PyFunctionTable;
import org.python.core.PyList;
import org.python.core.PyObject;
import org.python.core.PyRunnable;
import org.python.core.PyRunnableBootstrap;
import org.python.core.PyString;
import org.python.core.ThreadState;
import org.python.core.imp;

@APIVersion(36)
@MTime(1450189865000L)
@Filename("src/dist/plugins/reports/modules/hierarchy.py")
public class hierarchy$py extends PyFunctionTable implements PyRunnable {
    /**
     * self and every code object are static and are replaced on each construction, so all
     * instances share the most recent set.
     */
    static hierarchy$py self;
    static PyCode moduleCode;

    static PyCode prefixWithinHierarchyCode;

    static PyCode nextNodeInHierarchyCode;

    static PyCode getPrefixParamCode;

    static PyCode getHierarchyFromParamCode;

    static PyCode getPrefixArrayCode;

    static PyCode getSuiteNameCode;

    static PyCode getParentSuiteCode;

    static PyCode getHierarchyCode;

    static PyCode getPrefixFromHierarchyCode;

    static PyCode isFunctionalResultCode;

    static PyCode isPerformanceResultCode;

    /**
     * Runs the module body: imports re, then binds each function under its Python name; defaults
     * is set to EmptyObjects each time because none of the functions takes default arguments.
     */
    public PyObject f$0(PyFrame frame, ThreadState state) {
        frame.setline(4);
        // re must be bound in the module namespace before get_hierarchy_from_param runs, because
        // that function finds it with a global lookup at call time.
        PyObject re = imp.importOne("re", frame, -1);
        frame.setlocal("re", re);

        frame.setline(6);
        PyObject[] defaults = Py.EmptyObjects;
        // Passing frame.f_globals ties each function to this module's namespace, which is where
        // their getglobal lookups of one another, re and len resolve.
        PyFunction prefixWithinHierarchy = new PyFunction(frame.f_globals, defaults, prefixWithinHierarchyCode, (PyObject) null);
        frame.setlocal("prefix_within_hierarchy", prefixWithinHierarchy);

        defaults = null;
        frame.setline(14);
        defaults = Py.EmptyObjects;
        PyFunction nextNodeInHierarchy = new PyFunction(frame.f_globals, defaults, nextNodeInHierarchyCode, (PyObject) null);
        frame.setlocal("next_node_in_hierarchy", nextNodeInHierarchy);

        defaults = null;
        frame.setline(18);
        defaults = Py.EmptyObjects;
        PyFunction getPrefixParam = new PyFunction(frame.f_globals, defaults, getPrefixParamCode, (PyObject) null);
        frame.setlocal("get_prefix_param", getPrefixParam);

        defaults = null;
        frame.setline(21);
        defaults = Py.EmptyObjects;
        PyFunction getHierarchyFromParam = new PyFunction(frame.f_globals, defaults, getHierarchyFromParamCode, (PyObject) null);
        frame.setlocal("get_hierarchy_from_param", getHierarchyFromParam);

        defaults = null;
        frame.setline(24);
        defaults = Py.EmptyObjects;
        PyFunction getPrefixArray = new PyFunction(frame.f_globals, defaults, getPrefixArrayCode, (PyObject) null);
        frame.setlocal("get_prefix_array", getPrefixArray);

        defaults = null;
        frame.setline(28);
        defaults = Py.EmptyObjects;
        PyFunction getSuiteName = new PyFunction(frame.f_globals, defaults, getSuiteNameCode, (PyObject) null);
        frame.setlocal("get_suite_name", getSuiteName);

        defaults = null;
        frame.setline(36);
        defaults = Py.EmptyObjects;
        PyFunction getParentSuite = new PyFunction(frame.f_globals, defaults, getParentSuiteCode, (PyObject) null);
        frame.setlocal("get_parent_suite", getParentSuite);

        defaults = null;
        frame.setline(42);
        defaults = Py.EmptyObjects;
        PyFunction getHierarchy = new PyFunction(frame.f_globals, defaults, getHierarchyCode, (PyObject) null);
        frame.setlocal("get_hierarchy", getHierarchy);

        defaults = null;
        frame.setline(48);
        defaults = Py.EmptyObjects;
        PyFunction getPrefixFromHierarchy = new PyFunction(frame.f_globals, defaults, getPrefixFromHierarchyCode, (PyObject) null);
        frame.setlocal("get_prefix_from_hierarchy", getPrefixFromHierarchy);

        defaults = null;
        frame.setline(55);
        defaults = Py.EmptyObjects;
        PyFunction isFunctionalResult = new PyFunction(frame.f_globals, defaults, isFunctionalResultCode, (PyObject) null);
        frame.setlocal("is_functional_result", isFunctionalResult);

        defaults = null;
        frame.setline(61);
        defaults = Py.EmptyObjects;
        PyFunction isPerformanceResult = new PyFunction(frame.f_globals, defaults, isPerformanceResultCode, (PyObject) null);
        frame.setlocal("is_performance_result", isPerformanceResult);

        defaults = null;
        frame.f_lasti = -1;
        return Py.None;
    }

    /**
     * Tests whether the event's hierarchy starts with prefix_array; getlocal slots 0 to 3 are
     * event, prefix_array, hierarchy and result, in the order of the names array in the
     * constructor. For hierarchy ['a','b','c'] and prefix ['a','b'], hierarchy[:2] equals the
     * prefix, giving True.
     */
    public PyObject prefix_within_hierarchy$1(PyFrame frame, ThreadState state) {
        frame.setline(7);
        PyObject value = frame.getglobal("get_hierarchy").__call__(state, frame.getlocal(0));
        frame.setlocal(2, value);
        value = null;
        frame.setline(8);
        // result starts as False, so a missing or empty hierarchy never matches, not even an empty
        // prefix.
        value = frame.getglobal("False");
        frame.setlocal(3, value);
        value = null;
        frame.setline(9);
        if (frame.getlocal(2).__nonzero__()) {
            frame.setline(10);
            // Slicing never raises, so a prefix longer than the hierarchy gives a shorter slice
            // that compares unequal; an empty prefix matches any non-empty hierarchy.
            PyObject matches = frame.getlocal(2).__getslice__(null, frame.getglobal("len").__call__(state, frame.getlocal(1)),
                    null)._eq(frame.getlocal(1));
            frame.setlocal(3, matches);
            matches = null;
        }

        frame.setline(12);
        value = frame.getlocal(3);
        frame.f_lasti = -1;
        return value;
    }

    /**
     * Returns the hierarchy entry just below the prefix by indexing with the prefix length, so
     * ['a','b','c'] with prefix ['a'] gives 'b'. Only the length of prefix_array is used, and a
     * hierarchy no longer than the prefix raises an IndexError.
     */
    public PyObject next_node_in_hierarchy$2(PyFrame frame, ThreadState state) {
        frame.setline(15);
        PyObject value = frame.getglobal("get_hierarchy").__call__(state, frame.getlocal(0));
        frame.setlocal(2, value);
        value = null;
        frame.setline(16);
        value = frame.getlocal(2).__getitem__(frame.getglobal("len").__call__(state, frame.getlocal(1)));
        frame.f_lasti = -1;
        return value;
    }

    /**
     * Reads "prefix" through the mapping's get, so a missing key gives None; the fallback turns
     * None or any other falsy value into the empty string.
     */
    public PyObject get_prefix_param$3(PyFrame frame, ThreadState state) {
        frame.setline(19);
        PyObject value = frame.getlocal(0).__getattr__("get").__call__(state, PyString.fromInterned("prefix"));
        if (!value.__nonzero__()) {
            value = PyString.fromInterned("");
        }
        frame.f_lasti = -1;
        return value;
    }

    /**
     * Splits on every semicolon and keeps empty segments, so "a;;b" becomes ['a', '', 'b']. A
     * falsy param returns an empty list instead of the [''] that splitting an empty string would
     * give.
     */
    public PyObject get_hierarchy_from_param$4(PyFrame frame, ThreadState state) {
        frame.setline(22);
        PyObject value;
        if (frame.getlocal(0).__nonzero__()) {
            frame.setline(22);
            value = frame.getglobal("re").__getattr__("split").__call__(state,
                    PyString.fromInterned(";"), frame.getlocal(0));
        } else {
            value = new PyList(Py.EmptyObjects);
        }

        frame.f_lasti = -1;
        return value;
    }

    /**
     * Chains the two helpers above: {"prefix": "x;y"} gives ['x', 'y'], and a missing or empty
     * prefix gives [].
     */
    public PyObject get_prefix_array$5(PyFrame frame, ThreadState state) {
        frame.setline(25);
        PyObject value = frame.getglobal("get_prefix_param").__call__(state, frame.getlocal(0));
        frame.setlocal(1, value);
        value = null;
        frame.setline(26);
        value = frame.getglobal("get_hierarchy_from_param").__call__(state, frame.getlocal(1));
        frame.f_lasti = -1;
        return value;
    }

    /**
     * Returns the last hierarchy entry, for example 'c' for ['a','b','c'], or the empty string
     * when the hierarchy is empty. The single-entry branch returns element 0, the same element
     * that index -1 picks. len makes a None hierarchy raise a TypeError.
     */
    public PyObject get_suite_name$6(PyFrame frame, ThreadState state) {
        frame.setline(29);
        PyObject value = frame.getglobal("len").__call__(state, frame.getlocal(0))._gt(Py.newInteger(1));
        PyObject unused = null;
        if (value.__nonzero__()) {
            frame.setline(30);
            value = frame.getlocal(0).__getitem__(Py.newInteger(-1));
            frame.f_lasti = -1;
            return value;
        } else {
            frame.setline(31);
            PyObject isSingle = frame.getglobal("len").__call__(state, frame.getlocal(0))._eq(Py.newInteger(1));
            PyObject unusedInner = null;
            if (isSingle.__nonzero__()) {
                frame.setline(32);
                PyObject first = frame.getlocal(0).__getitem__(Py.newInteger(0));
                frame.f_lasti = -1;
                return first;
            } else {
                frame.setline(34);
                PyString empty = PyString.fromInterned("");
                frame.f_lasti = -1;
                return empty;
            }
        }
    }

    /**
     * Returns the second-to-last entry, which is the suite above the one get_suite_name reports:
     * ['a','b','c'] gives 'b'. A hierarchy with zero or one entry has no parent and gives the
     * empty string.
     */
    public PyObject get_parent_suite$7(PyFrame frame, ThreadState state) {
        frame.setline(37);
        PyObject value = frame.getglobal("len").__call__(state, frame.getlocal(0))._gt(Py.newInteger(1));
        PyObject unused = null;
        if (value.__nonzero__()) {
            frame.setline(38);
            value = frame.getlocal(0).__getitem__(Py.newInteger(-2));
            frame.f_lasti = -1;
            return value;
        } else {
            frame.setline(40);
            PyString empty = PyString.fromInterned("");
            frame.f_lasti = -1;
            return empty;
        }
    }

    public PyObject get_hierarchy$8(PyFrame frame, ThreadState state) {
        frame.setline(43);
        PyObject value;
        if (frame.getlocal(0).__nonzero__()) {
            frame.setline(44);
            value = frame.getlocal(0).__getattr__("get").__call__(state, PyString.fromInterned("@hierarchy"));
            frame.f_lasti = -1;
            return value;
        } else {
            frame.setline(46);
            value = new PyList(Py.EmptyObjects);
            frame.f_lasti = -1;
            return value;
        }
    }

    /**
     * Rebuilds a semicolon-joined prefix string from the event's hierarchy, the reverse of
     * get_hierarchy_from_param. When level >= hierarchy holds, the whole hierarchy is joined.
     * Otherwise only its first level entries are joined: level 2 on ['a','b','c'] gives "a;b", and
     * level 0 gives an empty string.
     */
    public PyObject get_prefix_from_hierarchy$9(PyFrame frame, ThreadState state) {
        frame.setline(49);
        PyObject value = frame.getglobal("get_hierarchy").__call__(state, frame.getlocal(0));
        frame.setlocal(2, value);
        value = null;
        frame.setline(50);
        value = frame.getlocal(1)._ge(frame.getlocal(2));
        PyObject unused = null;
        if (value.__nonzero__()) {
            frame.setline(51);
            value = PyString.fromInterned(";").__getattr__("join").__call__(state, frame.getlocal(2));
            frame.f_lasti = -1;
            return value;
        } else {
            frame.setline(53);
            // Slicing past the end is allowed, so a level above the hierarchy length still joins
            // every entry.
            value = PyString.fromInterned(";").
                    __getattr__("join").
                    __call__(state,
                            frame.getlocal(2).__getslice__(null, frame.getlocal(1), null));
            frame.f_lasti = -1;
            return value;
        }
    }

    /**
     * Reads type as an attribute, not as a mapping key as the other event lookups do; a falsy
     * event returns False before the attribute is read.
     */
    public PyObject is_functional_result$10(PyFrame frame, ThreadState state) {
        frame.setline(56);
        PyObject value;
        if (frame.getlocal(0).__nonzero__()) {
            frame.setline(57);
            value = frame.getlocal(0).__getattr__("type")._eq(PyString.fromInterned("functionalResult"));
            PyObject unused = null;
            value = value;
            frame.f_lasti = -1;
            return value;
        } else {
            frame.setline(59);
            value = frame.getglobal("False");
            frame.f_lasti = -1;
            return value;
        }
    }

    /**
     * Same as is_functional_result but for the "performanceResult" type; an event whose type
     * matches neither string fails both checks.
     */
    public PyObject is_performance_result$11(PyFrame frame, ThreadState state) {
        frame.setline(62);
        PyObject value;
        if (frame.getlocal(0).__nonzero__()) {
            frame.setline(63);
            value = frame.getlocal(0).__getattr__("type")._eq(PyString.fromInterned("performanceResult"));
            PyObject unused = null;
            value = value;
            frame.f_lasti = -1;
            return value;
        } else {
            frame.setline(65);
            value = frame.getglobal("False");
            frame.f_lasti = -1;
            return value;
        }
    }

    /**
     * Builds each function's code object. The first number is the argument count, and the names
     * array lists parameters and then locals in the slot order that getlocal(n) uses in the
     * bodies. The index after self selects the branch in call_function, so any change to a names
     * array or an index has to be matched in the body and the switch.
     */
    public hierarchy$py(String filename) {
        self = this;
        moduleCode = Py.newCode(0, new String[0], filename, "<module>",
                0, false, false, self, 0, null, null, 0, 4096);

        // Only the first two names are parameters; hierarchy and result are locals in slots 2 and
        // 3.
        String[] varNames = new String[]{"event", "prefix_array", "hierarchy", "result"};
        prefixWithinHierarchyCode = Py.newCode(2, varNames, filename, "prefix_within_hierarchy",
                6, false, false, self, 1, null, null,
                0, 4097);
        varNames = new String[]{"event", "prefix_array", "hierarchy"};
        nextNodeInHierarchyCode = Py.newCode(2, varNames, filename, "next_node_in_hierarchy",
                14, false, false, self, 2, null, null,
                0, 4097);
        varNames = new String[]{"query_parameters"};
        getPrefixParamCode = Py.newCode(1, varNames, filename, "get_prefix_param",
                18, false, false, self, 3, null, null,
                0, 4097);
        varNames = new String[]{"param"};
        getHierarchyFromParamCode = Py.newCode(1, varNames, filename, "get_hierarchy_from_param",
                21, false, false, self, 4, null, null,
                0, 4097);
        // get_prefix_array takes only query_parameters; prefix_param is a local in slot 1.
        varNames = new String[]{"query_parameters", "prefix_param"};
        getPrefixArrayCode = Py.newCode(1, varNames, filename, "get_prefix_array",
                24, false, false, self, 5, null, null,
                0, 4097);
        varNames = new String[]{"hierarchy"};
        getSuiteNameCode = Py.newCode(1, varNames, filename, "get_suite_name",
                28, false, false, self, 6, null, null,
                0, 4097);
        varNames = new String[]{"hierarchy"};
        getParentSuiteCode = Py.newCode(1, varNames, filename, "get_parent_suite",
                36, false, false, self, 7, null, null,
                0, 4097);
        varNames = new String[]{"event"};
        getHierarchyCode = Py.newCode(1, varNames, filename, "get_hierarchy",
                42, false, false, self, 8, null, null,
                0, 4097);
        varNames = new String[]{"event", "level", "hierarchy"};
        getPrefixFromHierarchyCode = Py.newCode(2, varNames, filename, "get_prefix_from_hierarchy",
                48, false, false, self, 9, null, null,
                0, 4097);
        varNames = new String[]{"event"};
        isFunctionalResultCode = Py.newCode(1, varNames, filename, "is_functional_result",
                55, false, false, self, 10, null, null,
                0, 4097);
        varNames = new String[]{"event"};
        isPerformanceResultCode = Py.newCode(1, varNames, filename, "is_performance_result",
                61, false, false, self, 11, null, null,
                0, 4097);
    }

    @Override
    public PyCode getMain() {
        return moduleCode;
    }

    public static void main(String[] args) throws Exception {
        Py.runMain(CodeLoader.createSimpleBootstrap(new hierarchy$py("modules/hierarchy$py").getMain()),
                args);
    }

    public static CodeBootstrap getCodeBootstrap() {
        return PyRunnableBootstrap.getFilenameConstructorReflectionBootstrap(hierarchy$py.class);
    }

    /**
     * Sends each call to the body registered under that index in the constructor; index 0 is the
     * module body, and an unknown index yields a Java null.
     */
    public PyObject call_function(int thisIndex, PyFrame frame, ThreadState state) {
        switch (thisIndex) {
            case 0:
                return this.f$0(frame, state);
            case 1:
                return this.prefix_within_hierarchy$1(frame, state);
            case 2:
                return this.next_node_in_hierarchy$2(frame, state);
            case 3:
                return this.get_prefix_param$3(frame, state);
            case 4:
                return this.get_hierarchy_from_param$4(frame, state);
            case 5:
                return this.get_prefix_array$5(frame, state);
            case 6:
                return this.get_suite_name$6(frame, state);
            case 7:
                return this.get_parent_suite$7(frame, state);
            case 8:
                return this.get_hierarchy$8(frame, state);
            case 9:
                return this.get_prefix_from_hierarchy$9(frame, state);
            case 10:
                return this.is_functional_result$10(frame, state);
            case 11:
                return this.is_performance_result$11(frame, state);
            default:
                return null;
        }
    }
}
