// Stand-in for Expo's records (expo-modules-core): a JavaScript object converted into a class
// whose @Field properties it sets by name.
package expo.modules.kotlin.records

interface Record

@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class Field
