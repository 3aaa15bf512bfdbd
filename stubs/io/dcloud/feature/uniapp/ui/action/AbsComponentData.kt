// Stand-in for the host framework's component data: the attributes a page gives a component.
package io.dcloud.feature.uniapp.ui.action

open class AbsComponentData<T>(val attrs: Map<String, Any>)
