abstract sig Signal {}
abstract sig BooleanSignal {}
abstract sig Feature {}
abstract sig State {}
var sig SignalOn in BooleanSignal {}
sig Variant in Feature {}

abstract sig LightState extends State {}
one sig Off, Dim, Bright extends LightState {}
abstract sig LevelState extends State {}
one sig All extends LevelState {}

one sig Light extends Signal { var state: one LightState }
one sig Level extends Signal { var state: one LevelState }
one sig Button extends BooleanSignal {}
one sig AutoDim extends Feature {}
abstract sig Mode extends Feature {}
one sig Eco, Sport extends Mode {}

fact {
  always {
    Button in SignalOn implies after Light.state = Bright
    (Button not in SignalOn and AutoDim in Variant) implies after Light.state = Dim
    (Button not in SignalOn and AutoDim not in Variant) implies after Light.state = Off
  }
}
