package com.nornenix

typealias LayoutIds = R.layout
typealias ViewIds = R.id
typealias StringIds = R.string
typealias DrawableIds = R.drawable
typealias AnimIds = R.anim
typealias ArrayIds = R.array
