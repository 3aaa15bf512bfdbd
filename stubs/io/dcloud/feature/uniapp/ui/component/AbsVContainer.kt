// Stand-in for the host framework's parent container of a component.
package io.dcloud.feature.uniapp.ui.component

open class AbsVContainer<T>
