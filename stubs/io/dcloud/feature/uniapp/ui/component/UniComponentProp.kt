// Stand-in for the host framework's annotation of a component attribute setter.
package io.dcloud.feature.uniapp.ui.component

annotation class UniComponentProp(val name: String)
