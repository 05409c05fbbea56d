package app.numeric;

// Marker type for the package-private SearchProbe constructor.
class Marker {
}
