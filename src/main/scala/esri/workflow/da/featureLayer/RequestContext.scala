package esri.workflow.da.featureLayer

/** The context of the request on whose behalf a call is made */
class RequestContext
