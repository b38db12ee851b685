-- A light that a button turns Bright one step later; otherwise it dims when the AutoDim
-- feature is on, and goes off when it is not.

abstract sig Signal {}
abstract sig BooleanSignal {}
abstract sig Feature {}
abstract sig State {}

var sig SignalOn in BooleanSignal {}
sig Variant in Feature {}

abstract sig LightState extends State {}
one sig Off, Dim, Bright extends LightState {}

one sig Light extends Signal { var state: one LightState }
one sig Button extends BooleanSignal {}
one sig AutoDim extends Feature {}

fact behaviour {
  always {
    Button in SignalOn implies after Light.state = Bright
    (Button not in SignalOn and AutoDim in Variant) implies after Light.state = Dim
    (Button not in SignalOn and AutoDim not in Variant) implies after Light.state = Off
  }
}
