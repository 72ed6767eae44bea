/*
 * The page container kind: load picks PRE_RENDER for a pre-load and H5 otherwise.
 */
package com.torveria.game

enum class ContainerType {
    H5,
    PRE_RENDER,
}
