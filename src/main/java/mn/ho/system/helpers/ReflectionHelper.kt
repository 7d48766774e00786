/*
 * Builds objects from class names through reflection and inflates Android layouts from the
 * application context. createFragment turns a short name into a "...Fragment" class name.
 * createObject qualifies that name with combineClassName, loads the class, and calls either the
 * no-arg constructor or the one getConstructor matches against the argument types.
 * isCompatiblePrimitiveType lets boxed arguments such as Integer match primitive parameters such
 * as int. The inflateView overloads all get their LayoutInflater from AppConfig.application, which
 * must be set before they are called.
 */
package mn.ho.system.helpers

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import java.lang.reflect.Constructor
import java.util.Locale
import mn.ho.system.core.AppConfig
import mn.ho.system.core.FragmentInterface

object ReflectionHelper {

    fun combineClassName(packageName: String?, className: String): String {
        var name = className
        // A name that already contains a dot counts as fully qualified and is returned unchanged;
        // for example, "Home" with package "a.b" becomes "a.b.Home".
        if (!name.contains(".") && packageName != null) {
            // Only prefix when the package name is not blank (Java-style trim)
            name = if (packageName.trim { it <= ' ' }.isEmpty()) name else packageName + "." + name
        }
        return name
    }

    fun createFragment(className: String): FragmentInterface {
        val fragmentPackageName = AppConfig.current.getControllerItem("fragmentPackageName")
        // Upper-cases the first letter, so an empty className throws here. For example,
        // "homeFragment" becomes "HomeFragment", then "Home" after stripping, then "HomeFragment"
        // again.
        var fragmentName = className.substring(0, 1).uppercase(Locale.getDefault()) + className.substring(1)
        // Strip an existing "fragment" suffix so it is not appended twice
        if (className.lowercase(Locale.getDefault()).endsWith("fragment")) {
            fragmentName = fragmentName.substring(0, fragmentName.length - "fragment".length)
        }
        // The "fragmentPackageName" config item must be non-null, and the loaded class must
        // implement FragmentInterface, or the cast throws.
        return createObject(fragmentName + "Fragment", fragmentPackageName!!) as FragmentInterface
    }

    fun createObject(className: String, packageName: String, vararg args: Any): Any {
        val objectClass = Class.forName(combineClassName(packageName, className))
        return createObject(objectClass, *args)
    }

    fun createObject(clazz: Class<*>, vararg args: Any): Any {
        val constructorArgsCount = args.size
        // With no arguments, only a public no-arg constructor is accepted; getConstructor() throws
        // NoSuchMethodException if there is none.
        if (constructorArgsCount == 0) {
            return clazz.getConstructor().newInstance()
        }
        val constructor = getConstructor(clazz, *args)
        // getConstructor returns null when nothing matches, and the !! then throws.
        return constructor!!.newInstance(*args)
    }

    // Returns the last public constructor whose parameter types accept all given arguments
    fun getConstructor(clazz: Class<*>, vararg args: Any?): Constructor<*>? {
        val constructorArgsCount = args.size
        var constructor: Constructor<*>? = null
        for (currentConstructor in clazz.constructors) {
            val constructorParamClasses = currentConstructor.parameterTypes
            val constructorParamCount = constructorParamClasses.size
            if (constructorParamCount == constructorArgsCount) {
                var i = 0
                var compatibleTypeCount = 0
                for (paramClass in constructorParamClasses) {
                    // A null argument takes the parameter's own type, so it matches that parameter
                    // whatever its type.
                    val argClass: Class<*> = args[i]?.javaClass ?: paramClass
                    if (paramClass == argClass || paramClass.isAssignableFrom(argClass) || isCompatiblePrimitiveType(paramClass, argClass)) {
                        compatibleTypeCount++
                    }
                    i++
                }
                // i counts all parameters, so a constructor is kept only when every parameter
                // matched. The JVM does not fix the order of clazz.constructors.
                if (i == compatibleTypeCount) {
                    constructor = currentConstructor
                }
            }
        }
        return constructor
    }

    fun isCompatiblePrimitiveType(primitiveType: Class<*>, objectType: Class<*>): Boolean {
        if (primitiveType.isPrimitive) {
            val primitiveTypeName = primitiveType.name.lowercase(Locale.getDefault())
            var objectTypeName = objectType.name.lowercase(Locale.getDefault())
            var objectTypePackageStart: Int = objectTypeName.lastIndexOf(".")
            if (objectTypePackageStart >= 0) {
                objectTypePackageStart++
            } else {
                objectTypePackageStart = 0
            }
            // Compares lowercased simple names by prefix: java.lang.Integer gives "integer", which
            // starts with "int", and Character gives "character", which starts with "char".
            objectTypeName = objectTypeName.substring(objectTypePackageStart)
            return objectTypeName.startsWith(primitiveTypeName)
        }
        return false
    }

    fun inflateView(resource: Int): View {
        val systemService = AppConfig.application!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE)
        val layoutInflater = systemService as LayoutInflater
        // With a null root, the layout_* attributes of the resource's root element are not
        // applied.
        return layoutInflater.inflate(resource, null)
    }

    fun inflateView(resource: Int, root: ViewGroup): View {
        val systemService = AppConfig.application!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE)
        val layoutInflater = systemService as LayoutInflater
        // Because root is given, the view is attached to it, and root is returned rather than the
        // inflated view.
        return layoutInflater.inflate(resource, root);
    }

    fun inflateView(resource: Int, root: ViewGroup, attachToRoot: Boolean): View {
        val systemService = AppConfig.application!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE)
        val layoutInflater = systemService as LayoutInflater
        // When attachToRoot is false, root only supplies layout params, and the inflated view
        // itself is returned.
        return layoutInflater.inflate( resource, root, attachToRoot);
    }
}
