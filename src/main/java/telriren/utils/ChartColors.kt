/*
 * Builds a palette of Compose colors from RGB triples, grouped into hue families, and publishes
 * twelve of them in a fixed order as chartColors, so that successive chart series get visibly
 * different hues.
 */
package telriren.utils

import androidx.compose.ui.graphics.Color

/**
 * The three-integer Color constructor takes red, green and blue as 0 to 255 with alpha left fully
 * opaque, so none of these colors is translucent.
 */
private val pink1 = Color(241, 169, 160)
private val pink2 = Color(210, 77, 87)
private val pink3 = Color(210, 82, 127)
private val pink4 = Color(219, 10, 91)
private val pink5 = Color(246, 36, 89)

private val brown1 = Color(6, 40, 27)

private val purple1 = Color(115, 101, 152)
private val purple2 = Color(159, 90, 253)
private val purple3 = Color(165, 55, 253)
private val purple4 = Color(191, 85, 236)
private val purple5 = Color(213, 184, 255)
private val purple6 = Color(154, 18, 179)
private val purple7 = Color(145, 61, 136)
private val purple8 = Color(103, 65, 114)

private val blue1 = Color(1, 207, 224)
private val blue2 = Color(0, 181, 204)
private val blue3 = Color(2, 179, 217)
private val blue4 = Color(3, 110, 123)
private val blue5 = Color(1, 50, 67)
private val blue6 = Color(4, 37, 42)
private val blue7 = Color(9, 196, 244)
private val blue8 = Color(9, 181, 254)
private val blue9 = Color(12, 130, 201)
private val blue10 = Color(15, 58, 147)
private val blue11 = Color(7, 128, 159)

private val green1 = Color(14, 204, 113)
private val green2 = Color(6, 226, 213)
private val green3 = Color(9, 241, 195)
private val green4 = Color(14, 130, 77)
private val green5 = Color(0, 230, 64)
private val green6 = Color(0, 198, 149)
private val green7 = Color(1, 180, 152)

private val yellow1 = Color(255, 255, 126)
private val yellow2 = Color(245, 229, 27)
private val yellow3 = Color(240, 255, 0)
private val yellow4 = Color(247, 202, 24)

private val orange1 = Color(241, 90, 34)
private val orange2 = Color(217, 30, 24)
private val orange3 = Color(245, 171, 53)
private val orange4 = Color(230, 126, 34)
private val orange5 = Color(211, 84, 0)
private val orange6 = Color(242, 120, 75)

private val black1 = Color(46, 49, 49)

private val grey1 = Color(242, 241, 239)
private val grey2 = Color(189, 195, 199)


/**
 * The order cycles blue, purple, green four times, so neighbouring entries never share a family.
 * The list holds twelve entries, so an index above 11 throws; taking 13 % 12 = 1 instead selects
 * purple1.
 */
val chartColors: List<Color> = listOf(
    blue1,
    purple1,
    green1,
    blue2,
    purple2,
    green2,
    blue3,
    purple3,
    green3,
    blue4,
    purple4,
    green4,
)
