/*
 * Ordinals follow the declared order: First 0, Intermidiate 1, Finish 2.
 */
package route

enum class PointType { First, Intermidiate, Finish }
