// Stand-in for the hybrid-app host's plugin API: the host's web view. The plug-in calls nothing of it.
package inswave.cyrivia.view.core

interface CoreWebView
