/*
 * Maps reference objects to the handle types callers use. The function and property overloads
 * return their argument as is, while class, package and type lookups build new reference objects.
 * Every method is open, so a subclass can replace any mapping.
 */
package unnamed

import kotlin.jvm.internal.ClassReference

open class ReflectionFactory {

  open fun function(ref: FunctionRef): FunctionHandle = ref

  open fun classOf(javaClass: Class<*>): ClassHandle = ClassReference(javaClass)

  open fun packageOf(javaClass: Class<*>, moduleName: String): ContainerHandle = PackageRef(javaClass, moduleName)

  open fun property(ref: MutablePropertyRef0): MutablePropertyHandle0 = ref

  open fun property(ref: MutablePropertyRef1): MutablePropertyHandle1 = ref

  open fun property(ref: PropertyRef0): PropertyHandle0 = ref

  open fun property(ref: PropertyRef1): PropertyHandle1 = ref

  open fun property(ref: PropertyRef2): PropertyHandle2 = ref

  // Renders the implemented function interface, without the "kotlin.jvm.functions." prefix.
  open fun renderFunction(function: FunctionObject): String {
    val text = function.javaClass.genericInterfaces[0].toString()
    // Only the first generic interface is read. 21 is the length of the stripped prefix, so
    // "kotlin.jvm.functions.Function1<...>" becomes "Function1<...>".
    return if (text.startsWith("kotlin.jvm.functions.")) text.substring(21) else text
  }

  open fun renderLambda(lambda: ArityLambda): String = renderFunction(lambda)

  open fun typeOf(classifier: TypeClassifier, arguments: List<*>, isMarkedNullable: Boolean): TypeHandle =
    TypeRef(classifier, arguments, isMarkedNullable)
}
