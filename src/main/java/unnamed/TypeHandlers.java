/*
 * Marker interfaces for functions of 4 to 22 arguments; SystemClassReference lists their classes
 * by arity. They declare nothing.
 */
package unnamed;

interface TypeHandler4 {
}

interface TypeHandler5 {
}

interface TypeHandler6 {
}

interface TypeHandler7 {
}

interface TypeHandler8 {
}

interface TypeHandler9 {
}

interface TypeHandler10 {
}

interface TypeHandler11 {
}

interface TypeHandler12 {
}

interface TypeHandler13 {
}

interface TypeHandler14 {
}

interface TypeHandler15 {
}

interface TypeHandler16 {
}

interface TypeHandler17 {
}

interface TypeHandler18 {
}

interface TypeHandler19 {
}

interface TypeHandler20 {
}

interface TypeHandler21 {
}

interface TypeHandler22 {
}
