package com.galmenex.faisuite

enum class ControlTab(val label: String) { Add("Add"), Tools("Tools"), Custom("Custom") }
