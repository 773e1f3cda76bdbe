/*
 * Converts a Kotlin KClass to the Java Class used at runtime and swaps primitive types for their
 * wrapper classes. For example, a KClass whose Java class is int yields Integer.class.
 * Non-primitive classes are returned unchanged.
 */
package reflection;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.ClassBasedDeclarationContainer;
import kotlin.reflect.KClass;

public final class ClassMappingKt {
    public static final <T> Class<T> toBoxedClass(KClass<T> kClass) {
        Intrinsics.checkNotNullParameter(kClass, "<this>");
        // This cast throws ClassCastException for a KClass that is not a
        // ClassBasedDeclarationContainer.
        Class java = ((ClassBasedDeclarationContainer) kClass).getJClass();
        if (!java.isPrimitive()) {
            return java;
        }
        String name = java.getName();
        // Primitive class names are the Java keywords, so this switch covers all nine classes that
        // report isPrimitive, void included.
        switch (name) {
            case "boolean":
                return (Class) Boolean.class;
            case "char":
                return (Class) Character.class;
            case "byte":
                return (Class) Byte.class;
            case "short":
                return (Class) Short.class;
            case "int":
                return (Class) Integer.class;
            case "float":
                return (Class) Float.class;
            case "long":
                return (Class) Long.class;
            case "double":
                return (Class) Double.class;
            case "void":
                return (Class) Void.class;
            default:
                return java;
        }
    }
}
