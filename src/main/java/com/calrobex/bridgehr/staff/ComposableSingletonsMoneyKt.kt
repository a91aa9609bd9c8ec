@file:Suppress(
    "LocalVariableName",
    "PrivatePropertyName",
    "unused",
    "KotlinConstantConditions",
)

package com.calrobex.bridgehr.staff

import androidx.compose.runtime.Composable
import kotlinx.serialization.json.JsonObject

/**
 * Each property holds one shared renderer, so callers reuse the same instance instead of building
 * a new lambda on every recomposition.
 */
internal object ComposableSingletonsMoneyKt {
    /**
     * The property number and the number in the referenced object's name differ from lambda5 on,
     * so a renderer must be looked up by its target, not by its position.
     */
    internal val lambda1: @Composable (JsonObject) -> Unit = ComposableSingletonsMoneyKt1
    internal val lambda2: @Composable (JsonObject) -> Unit = ComposableSingletonsMoneyKt12
    internal val lambda3: @Composable (JsonObject) -> Unit = ComposableSingletonsMoneyKt23
    internal val lambda4: @Composable (JsonObject) -> Unit = ComposableSingletonsMoneyKt34

    /**
     * lambda5 to lambda9 point at objects 45, 52, 53, 54 and 55, which breaks the otherwise rising
     * order; editing the list by counting places would pick the wrong target.
     */
    internal val lambda5: @Composable (JsonObject) -> Unit = ComposableSingletonsMoneyKt45
    internal val lambda6: @Composable (JsonObject) -> Unit = ComposableSingletonsMoneyKt52
    internal val lambda7: @Composable (JsonObject) -> Unit = ComposableSingletonsMoneyKt53
    internal val lambda8: @Composable (JsonObject) -> Unit = ComposableSingletonsMoneyKt54
    internal val lambda9: @Composable (JsonObject) -> Unit = ComposableSingletonsMoneyKt55
    /**
     * From here the targets restart at 2 and rise, skipping every number already taken above, so
     * each object is referenced exactly once.
     */
    internal val lambda10: @Composable (JsonObject) -> Unit = ComposableSingletonsMoneyKt2
    internal val lambda11: @Composable (JsonObject) -> Unit = ComposableSingletonsMoneyKt3
    /**
     * Only lambda12 and lambda45 take no argument; every other entry is called with a JsonObject
     * row.
     */
    internal val lambda12: @Composable () -> Unit = ComposableSingletonsMoneyKt4

    internal val lambda13: @Composable (JsonObject) -> Unit = ComposableSingletonsMoneyKt5
    internal val lambda14: @Composable (JsonObject) -> Unit = ComposableSingletonsMoneyKt6
    internal val lambda15: @Composable (JsonObject) -> Unit = ComposableSingletonsMoneyKt7
    internal val lambda16: @Composable (JsonObject) -> Unit = ComposableSingletonsMoneyKt8
    internal val lambda17: @Composable (JsonObject) -> Unit = ComposableSingletonsMoneyKt9

    internal val lambda18: @Composable (JsonObject) -> Unit = ComposableSingletonsMoneyKt10
    internal val lambda19: @Composable (JsonObject) -> Unit = ComposableSingletonsMoneyKt11
    internal val lambda20: @Composable (JsonObject) -> Unit = ComposableSingletonsMoneyKt13
    internal val lambda21: @Composable (JsonObject) -> Unit = ComposableSingletonsMoneyKt14
    internal val lambda22: @Composable (JsonObject) -> Unit = ComposableSingletonsMoneyKt15

    internal val lambda23: @Composable (JsonObject) -> Unit = ComposableSingletonsMoneyKt16
    internal val lambda24: @Composable (JsonObject) -> Unit = ComposableSingletonsMoneyKt17
    internal val lambda25: @Composable (JsonObject) -> Unit = ComposableSingletonsMoneyKt18
    internal val lambda26: @Composable (JsonObject) -> Unit = ComposableSingletonsMoneyKt19
    internal val lambda27: @Composable (JsonObject) -> Unit = ComposableSingletonsMoneyKt20
    internal val lambda28: @Composable (JsonObject) -> Unit = ComposableSingletonsMoneyKt21
    internal val lambda29: @Composable (JsonObject) -> Unit = ComposableSingletonsMoneyKt22

    /**
     * Number 23 is skipped here because lambda3 already takes it.
     */
    internal val lambda30: @Composable (JsonObject) -> Unit = ComposableSingletonsMoneyKt24

    internal val lambda31: @Composable (JsonObject) -> Unit = ComposableSingletonsMoneyKt25
    internal val lambda32: @Composable (JsonObject) -> Unit = ComposableSingletonsMoneyKt26
    internal val lambda33: @Composable (JsonObject) -> Unit = ComposableSingletonsMoneyKt27
    internal val lambda34: @Composable (JsonObject) -> Unit = ComposableSingletonsMoneyKt28

    internal val lambda35: @Composable (JsonObject) -> Unit = ComposableSingletonsMoneyKt29
    internal val lambda36: @Composable (JsonObject) -> Unit = ComposableSingletonsMoneyKt30

    internal val lambda37: @Composable (JsonObject) -> Unit = ComposableSingletonsMoneyKt31
    internal val lambda38: @Composable (JsonObject) -> Unit = ComposableSingletonsMoneyKt32
    internal val lambda39: @Composable (JsonObject) -> Unit = ComposableSingletonsMoneyKt33
    /**
     * Number 34 is skipped here because lambda4 already takes it.
     */
    internal val lambda40: @Composable (JsonObject) -> Unit = ComposableSingletonsMoneyKt35
    internal val lambda41: @Composable (JsonObject) -> Unit = ComposableSingletonsMoneyKt36

    internal val lambda42: @Composable (JsonObject) -> Unit = ComposableSingletonsMoneyKt37
    internal val lambda43: @Composable (JsonObject) -> Unit = ComposableSingletonsMoneyKt38

    internal val lambda44: @Composable (JsonObject) -> Unit = ComposableSingletonsMoneyKt39
    /**
     * Like lambda12, this takes no row, so it can't be swapped with a neighbour that expects a
     * JsonObject.
     */
    internal val lambda45: @Composable () -> Unit = ComposableSingletonsMoneyKt40

    internal val lambda46: @Composable (JsonObject) -> Unit = ComposableSingletonsMoneyKt41
    internal val lambda47: @Composable (JsonObject) -> Unit = ComposableSingletonsMoneyKt42

    internal val lambda48: @Composable (JsonObject) -> Unit = ComposableSingletonsMoneyKt43

    internal val lambda49: @Composable (JsonObject) -> Unit = ComposableSingletonsMoneyKt44
    /**
     * Number 45 is skipped here because lambda5 already takes it.
     */
    internal val lambda50: @Composable (JsonObject) -> Unit = ComposableSingletonsMoneyKt46
    internal val lambda51: @Composable (JsonObject) -> Unit = ComposableSingletonsMoneyKt47
    internal val lambda52: @Composable (JsonObject) -> Unit = ComposableSingletonsMoneyKt48
    internal val lambda53: @Composable (JsonObject) -> Unit = ComposableSingletonsMoneyKt49
    internal val lambda54: @Composable (JsonObject) -> Unit = ComposableSingletonsMoneyKt50
    internal val lambda55: @Composable (JsonObject) -> Unit = ComposableSingletonsMoneyKt51
}
