// Stand-in for a widget wrapper (library internal, not served here): only its type is used.
package widget

class WidgetWrapper
